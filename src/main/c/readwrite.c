/*
 * libreadwrite: the speed test's timed card access for CheckSpeedActivity.
 * Each call moves one buffer of FILEBUFLENGTH bytes and returns int[3]: the bytes moved,
 * the seconds elapsed, and the nanoseconds elapsed wrapped at one second (end nanoseconds
 * less start nanoseconds, so it may be negative).
 */
#include <jni.h>
#include <fcntl.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

#define FILEBUFLENGTH (1024*1024*3+100*1024)

static jintArray Result(JNIEnv *env, jint bytes, struct timespec *start)
{
	struct timespec end;
	jint r[3];
	jintArray a;

	clock_gettime(CLOCK_MONOTONIC, &end);
	r[0] = bytes;
	r[1] = (jint)(end.tv_sec - start->tv_sec);
	r[2] = (jint)(end.tv_nsec - start->tv_nsec);
	a = (*env)->NewIntArray(env, 3);
	if (a != NULL)
		(*env)->SetIntArrayRegion(env, a, 0, 3, r);
	return a;
}

static int OpenFile(JNIEnv *env, jstring fileName, int flags)
{
	const char *name = (*env)->GetStringUTFChars(env, fileName, NULL);
	int fd = open(name, flags, 0644);

	(*env)->ReleaseStringUTFChars(env, fileName, name);
	return fd;
}

/* Appends one buffer to the file and syncs it; the byte count is -1 when that fails. */
JNIEXPORT jintArray JNICALL Java_ales_veluscek_sdtools_CheckSpeedActivity_NWriteFile(JNIEnv *env, jobject obj, jstring fileName)
{
	struct timespec start;
	char *buf;
	ssize_t n = 0, w = 0;
	int fd;

	buf = malloc(FILEBUFLENGTH);
	if (buf == NULL)
		return NULL;
	memset(buf, 0x5a, FILEBUFLENGTH);
	clock_gettime(CLOCK_MONOTONIC, &start);
	fd = OpenFile(env, fileName, O_WRONLY | O_CREAT | O_APPEND);
	if (fd >= 0)
	{
		while (n < FILEBUFLENGTH && (w = write(fd, buf + n, FILEBUFLENGTH - n)) > 0)
			n += w;
		if (fsync(fd) != 0)
			w = -1;
		close(fd);
	}
	free(buf);
	return Result(env, (fd < 0 || w <= 0) ? -1 : (jint)n, &start);
}

/*
 * Reads buffer number sz of the file from the card, not from the page cache, which the
 * written (and synced) data is first dropped from; null when the file can't be read there.
 */
JNIEXPORT jintArray JNICALL Java_ales_veluscek_sdtools_CheckSpeedActivity_NReadFile(JNIEnv *env, jobject obj, jstring fileName, jlong sz)
{
	struct timespec start;
	char *buf;
	ssize_t n = 0, r = 0;
	int fd;

	fd = OpenFile(env, fileName, O_RDONLY);
	if (fd < 0)
		return NULL;
	buf = malloc(FILEBUFLENGTH);
	posix_fadvise(fd, (off_t)sz * FILEBUFLENGTH, FILEBUFLENGTH, POSIX_FADV_DONTNEED);
	clock_gettime(CLOCK_MONOTONIC, &start);
	while (buf != NULL && n < FILEBUFLENGTH && (r = pread(fd, buf + n, FILEBUFLENGTH - n, (off_t)sz * FILEBUFLENGTH + n)) > 0)
		n += r;
	close(fd);
	free(buf);
	if (r < 0 || n == 0)
		return NULL;
	return Result(env, (jint)n, &start);
}
