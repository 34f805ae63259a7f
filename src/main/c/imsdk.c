/* libimsdk: the SDK's own TCP transport for am.core.jni.IMProtocol, written for this build. */
#include <jni.h>
#include <errno.h>
#include <netdb.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <sys/socket.h>
#include <sys/types.h>

static volatile int g_fd = -1;
static char g_err[256] = "";

static void set_err(const char *what, const char *why)
{
	snprintf(g_err, sizeof(g_err), "%s: %s", what, why);
}

JNIEXPORT jint JNICALL Java_am_core_jni_IMProtocol_GetSdkVersion(JNIEnv *env, jclass cls)
{
	return 1;
}

JNIEXPORT jint JNICALL Java_am_core_jni_IMProtocol_Close(JNIEnv *env, jclass cls)
{
	int fd = g_fd;
	g_fd = -1;
	if (fd >= 0) {
		shutdown(fd, SHUT_RDWR);
		close(fd);
	}
	return 0;
}

JNIEXPORT jint JNICALL Java_am_core_jni_IMProtocol_InitIMSDK(JNIEnv *env, jclass cls, jstring host, jint port)
{
	struct addrinfo hints, *res, *ai;
	char portstr[16];
	const char *h;
	int fd = -1, rc;

	Java_am_core_jni_IMProtocol_Close(env, cls);
	if (host == NULL) {
		set_err("connect", "no host");
		return -1;
	}
	h = (*env)->GetStringUTFChars(env, host, NULL);
	if (h == NULL) {
		set_err("connect", "out of memory");
		return -1;
	}
	memset(&hints, 0, sizeof(hints));
	hints.ai_family = AF_INET;
	hints.ai_socktype = SOCK_STREAM;
	snprintf(portstr, sizeof(portstr), "%d", (int)port);
	rc = getaddrinfo(h, portstr, &hints, &res);
	(*env)->ReleaseStringUTFChars(env, host, h);
	if (rc != 0) {
		set_err("getaddrinfo", gai_strerror(rc));
		return -2;
	}
	for (ai = res; ai != NULL; ai = ai->ai_next) {
		fd = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
		if (fd < 0)
			continue;
		if (connect(fd, ai->ai_addr, ai->ai_addrlen) == 0)
			break;
		close(fd);
		fd = -1;
	}
	if (fd < 0)
		set_err("connect", strerror(errno));
	freeaddrinfo(res);
	if (fd < 0)
		return -3;
	g_fd = fd;
	g_err[0] = '\0';
	return 0;
}

JNIEXPORT jstring JNICALL Java_am_core_jni_IMProtocol_GetErrorMessage(JNIEnv *env, jclass cls)
{
	return (*env)->NewStringUTF(env, g_err);
}

JNIEXPORT jint JNICALL Java_am_core_jni_IMProtocol_SendIMSDK(JNIEnv *env, jclass cls, jbyteArray buf, jint offset, jint len)
{
	int fd = g_fd;
	jbyte *tmp;
	jint sent = 0;

	if (fd < 0) {
		set_err("send", "not connected");
		return -1;
	}
	if (buf == NULL || offset < 0 || len < 0 || len > (*env)->GetArrayLength(env, buf) - offset) {
		set_err("send", "bad arguments");
		return -2;
	}
	if (len == 0)
		return 0;
	tmp = malloc(len);
	if (tmp == NULL) {
		set_err("send", "out of memory");
		return -3;
	}
	(*env)->GetByteArrayRegion(env, buf, offset, len, tmp);
	while (sent < len) {
		ssize_t n = send(fd, tmp + sent, len - sent, MSG_NOSIGNAL);
		if (n < 0 && errno == EINTR)
			continue;
		if (n <= 0) {
			set_err("send", n < 0 ? strerror(errno) : "connection closed");
			free(tmp);
			return -4;
		}
		sent += n;
	}
	free(tmp);
	return 0;
}

JNIEXPORT jint JNICALL Java_am_core_jni_IMProtocol_RecvIMSDK(JNIEnv *env, jclass cls, jbyteArray buf, jint offset, jint max)
{
	int fd = g_fd;
	jbyte *tmp;
	ssize_t n;

	if (fd < 0) {
		set_err("recv", "not connected");
		return -1;
	}
	if (buf == NULL || offset < 0 || max <= 0 || max > (*env)->GetArrayLength(env, buf) - offset) {
		set_err("recv", "bad arguments");
		return -2;
	}
	tmp = malloc(max);
	if (tmp == NULL) {
		set_err("recv", "out of memory");
		return -3;
	}
	do {
		n = recv(fd, tmp, max, 0);
	} while (n < 0 && errno == EINTR);
	if (n > 0)
		(*env)->SetByteArrayRegion(env, buf, offset, (jsize)n, tmp);
	else
		set_err("recv", n < 0 ? strerror(errno) : "connection closed");
	free(tmp);
	return (jint)n;
}
