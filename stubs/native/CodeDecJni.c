/*
 * Stand-in for libCodeDecJni, the label maker's native QR decoder, which can't be had.
 * CodeDecode hands the grey picture to Debian's zbar (libzbar) to read the QR code:
 * on success CodeData holds the code's text and pointData[11..18] its four corner points
 * (x at odd, y at even indices), as DataPreProcess.AnayDecodeData reads them.
 */
#include <jni.h>
#include <stdlib.h>
#include <zbar.h>

JNIEXPORT jboolean JNICALL Java_com_torletro_CodeDecJni_CodeDecode(JNIEnv *env, jobject self,
		jbyteArray rData, jint width, jint height, jintArray pointData, jbyteArray codeData, jbyteArray recomData)
{
	jsize size = width * height;
	if (width <= 0 || height <= 0 || (*env)->GetArrayLength(env, rData) < size)
		return JNI_FALSE;
	unsigned char *gray = malloc(size);
	(*env)->GetByteArrayRegion(env, rData, 0, size, (jbyte *) gray);

	zbar_image_scanner_t *scanner = zbar_image_scanner_create();
	zbar_image_scanner_set_config(scanner, ZBAR_NONE, ZBAR_CFG_ENABLE, 0);
	zbar_image_scanner_set_config(scanner, ZBAR_QRCODE, ZBAR_CFG_ENABLE, 1);
	zbar_image_t *image = zbar_image_create();
	zbar_image_set_format(image, zbar_fourcc('Y', '8', '0', '0'));
	zbar_image_set_size(image, width, height);
	zbar_image_set_data(image, gray, size, zbar_image_free_data);

	jboolean found = JNI_FALSE;
	const zbar_symbol_t *symbol = zbar_scan_image(scanner, image) > 0 ? zbar_image_first_symbol(image) : NULL;
	if (symbol != NULL) {
		jsize capacity = (*env)->GetArrayLength(env, codeData) - 1;
		jsize length = (jsize) zbar_symbol_get_data_length(symbol);
		if (length > capacity)
			length = capacity;
		(*env)->SetByteArrayRegion(env, codeData, 0, length, (const jbyte *) zbar_symbol_get_data(symbol));

		jint points[20];
		(*env)->GetIntArrayRegion(env, pointData, 0, 20, points);
		unsigned int corners = zbar_symbol_get_loc_size(symbol);
		for (unsigned int i = 0; i < 4 && i < corners; i++) {
			points[11 + 2 * i] = zbar_symbol_get_loc_x(symbol, i);
			points[12 + 2 * i] = zbar_symbol_get_loc_y(symbol, i);
		}
		(*env)->SetIntArrayRegion(env, pointData, 0, 20, points);
		found = JNI_TRUE;
	}
	zbar_image_destroy(image);
	zbar_image_scanner_destroy(scanner);
	return found;
}
