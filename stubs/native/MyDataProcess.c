/*
 * Stand-in for libMyDataProcess, the label maker's native label analysis, which can't be had.
 * It does no real anti-counterfeit analysis; it computes a plain answer from its input.
 *
 * MyBmpProcess: resamples the input picture (3 bytes a pixel, blue first) into outpic, whose
 * size is the one DataPreProcess.BmpData allocates.
 *
 * JudgeDCodeData: copies the crop rectangle into outpic, then samples the grey level at each
 * point of the code-data table. A point (cx, cy) lies at the QR code's top-left corner plus
 * cx and cy percent of the code's width. On success it returns one character a point, '1' for
 * dark and '0' for light (80 or more characters with the server's table). Otherwise it returns
 * a one-digit error code:
 *   1  the code is too small in the picture (narrower than 1/8 of it): move closer
 *   2  a point of the feature area lies outside the picture
 *   3  the code touches the edge of the picture: put the label in the middle
 *   4  the code is tilted (a corner is not near its bounding box's corners)
 *   5  the feature area is blank and light: a QR code with no label's feature box
 *   6  the feature area is uniformly dark: exposure too low
 *   7  the feature area is uniformly grey: the box is seen but not its pattern, exposure too high
 *
 * MyHttpData, MyHostData, MyUSBCodeData, MyAppVersion, UpdataMsgHttp: the server's URLs
 * (upload, host, code-data table, version, update message) under the setting MLS_SERVER,
 * by default http://jb.vendor.example:90/zzserver, which stubs/hosts points at this machine.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>

#define MARGIN 12
#define CONTRAST 48

static int gray_at(const unsigned char *bmp, int width, int x, int y)
{
	const unsigned char *p = bmp + ((size_t) y * width + x) * 3;
	return (p[0] + p[1] + p[2]) / 3;
}

JNIEXPORT jboolean JNICALL Java_com_RenviRia_DataPreProcess_MyBmpProcess(JNIEnv *env, jobject self,
		jbyteArray bmpIn, jint width, jint height, jint botRx, jint botRy, jboolean bDouble, jbyteArray outpic)
{
	int outWidth = bDouble ? width : botRx + 40;
	int outHeight = bDouble ? height : botRy + 40;
	jbyte *in = (*env)->GetByteArrayElements(env, bmpIn, NULL);
	jbyte *out = (*env)->GetByteArrayElements(env, outpic, NULL);
	for (int y = 0; y < outHeight; y++)
		for (int x = 0; x < outWidth; x++) {
			size_t from = ((size_t) (y * height / outHeight) * width + x * width / outWidth) * 3;
			size_t to = ((size_t) y * outWidth + x) * 3;
			out[to] = in[from];
			out[to + 1] = in[from + 1];
			out[to + 2] = in[from + 2];
		}
	(*env)->ReleaseByteArrayElements(env, bmpIn, in, JNI_ABORT);
	(*env)->ReleaseByteArrayElements(env, outpic, out, 0);
	return JNI_TRUE;
}

static jstring code(JNIEnv *env, int error)
{
	char text[4];
	snprintf(text, sizeof text, "%d", error);
	return (*env)->NewStringUTF(env, text);
}

static int judge(const jint *pos, const unsigned char *bmp, int width, int height, int totalN,
		const jint *cx, const jint *cy, char *bits)
{
	int minX = pos[11], maxX = pos[11], minY = pos[12], maxY = pos[12];
	for (int i = 13; i < 19; i += 2) {
		minX = pos[i] < minX ? pos[i] : minX;
		maxX = pos[i] > maxX ? pos[i] : maxX;
		minY = pos[i + 1] < minY ? pos[i + 1] : minY;
		maxY = pos[i + 1] > maxY ? pos[i + 1] : maxY;
	}
	int side = maxX - minX;
	if (side * 8 < width)
		return 1;
	for (int i = 11; i < 19; i += 2) {
		int nearX = abs(pos[i] - minX) < side / 8 || abs(pos[i] - maxX) < side / 8;
		int nearY = abs(pos[i + 1] - minY) < side / 8 || abs(pos[i + 1] - maxY) < side / 8;
		if (!nearX || !nearY)
			return 4;
	}
	if (minX - MARGIN <= 0 || minY - MARGIN <= 0 || maxX + MARGIN >= width - 1 || maxY + MARGIN >= height - 1)
		return 3;

	int *levels = malloc(sizeof(int) * (totalN > 0 ? totalN : 1));
	int low = 255, high = 0, sum = 0;
	for (int i = 0; i < totalN; i++) {
		int x = minX + cx[i] * side / 100;
		int y = minY + cy[i] * side / 100;
		if (x < 1 || y < 1 || x >= width - 1 || y >= height - 1) {
			free(levels);
			return 2;
		}
		int level = 0;
		for (int dy = -1; dy <= 1; dy++)
			for (int dx = -1; dx <= 1; dx++)
				level += gray_at(bmp, width, x + dx, y + dy);
		levels[i] = level / 9;
		low = levels[i] < low ? levels[i] : low;
		high = levels[i] > high ? levels[i] : high;
		sum += levels[i];
	}
	int error = 0;
	if (totalN == 0 || high - low < CONTRAST) {
		int mean = totalN ? sum / totalN : 255;
		error = mean >= 160 ? 5 : (mean < 64 ? 6 : 7);
	} else {
		for (int i = 0; i < totalN; i++)
			bits[i] = levels[i] < (low + high) / 2 ? '1' : '0';
		bits[totalN] = 0;
	}
	free(levels);
	return error;
}

JNIEXPORT jstring JNICALL Java_com_RenviRia_DataPreProcess_JudgeDCodeData(JNIEnv *env, jobject self,
		jintArray pos, jint num, jbyteArray effCDPos, jbyteArray bmp, jint width, jint height,
		jint xLeft2, jint yLeft2, jint cropWidth, jint cropHeight, jbyteArray outpic, jint totalN,
		jintArray cTableNo, jintArray cx, jintArray cy, jintArray cSup, jintArray cBitWeight,
		jint iMaxKeepRate, jint preWidth, jint preHeight)
{
	jbyte *picture = (*env)->GetByteArrayElements(env, bmp, NULL);
	jbyte *out = (*env)->GetByteArrayElements(env, outpic, NULL);
	for (int y = 0; y < cropHeight && yLeft2 + y < height; y++)
		for (int x = 0; x < cropWidth && xLeft2 + x < width; x++)
			for (int k = 0; k < 3; k++)
				out[((size_t) y * cropWidth + x) * 3 + k] = picture[((size_t) (yLeft2 + y) * width + xLeft2 + x) * 3 + k];
	(*env)->ReleaseByteArrayElements(env, outpic, out, 0);

	jint points[20];
	(*env)->GetIntArrayRegion(env, pos, 0, 20, points);
	jint *xs = (*env)->GetIntArrayElements(env, cx, NULL);
	jint *ys = (*env)->GetIntArrayElements(env, cy, NULL);
	char *bits = malloc(totalN + 1);
	int error = judge(points, (const unsigned char *) picture, width, height, totalN, xs, ys, bits);
	jstring result = error ? code(env, error) : (*env)->NewStringUTF(env, bits);
	free(bits);
	(*env)->ReleaseIntArrayElements(env, cx, xs, JNI_ABORT);
	(*env)->ReleaseIntArrayElements(env, cy, ys, JNI_ABORT);
	(*env)->ReleaseByteArrayElements(env, bmp, picture, JNI_ABORT);
	return result;
}

static jstring url(JNIEnv *env, const char *path)
{
	const char *base = getenv("MLS_SERVER");
	char text[512];
	snprintf(text, sizeof text, "%s%s", base && *base ? base : "http://jb.vendor.example:90/zzserver", path);
	return (*env)->NewStringUTF(env, text);
}

JNIEXPORT jstring JNICALL Java_com_RenviRia_DataPreProcess_MyHttpData(JNIEnv *env, jobject self)
{
	return url(env, "/upload");
}

JNIEXPORT jstring JNICALL Java_com_RenviRia_DataPreProcess_MyHostData(JNIEnv *env, jobject self)
{
	return url(env, "");
}

JNIEXPORT jstring JNICALL Java_com_RenviRia_DataPreProcess_MyUSBCodeData(JNIEnv *env, jobject self)
{
	return url(env, "/codedata");
}

JNIEXPORT jstring JNICALL Java_com_RenviRia_DataPreProcess_MyAppVersion(JNIEnv *env, jobject self)
{
	return url(env, "/version");
}

JNIEXPORT jstring JNICALL Java_com_RenviRia_DataPreProcess_UpdataMsgHttp(JNIEnv *env, jobject self)
{
	return url(env, "/updatemsg");
}
