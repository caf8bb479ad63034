/*
 * Stand-in for the native RPC library libntapadmin, which can't be had here. It is not the real
 * RPC transport: NaRPCTarget.rpcInvoke(hostname, request) connects over TCP to that host on the
 * port that the Java system property ntapadmin.rpc.port gives (the stand-in server's rpc
 * listener), sends the request, closes its sending side and returns the whole reply. Any failure
 * throws java.io.IOException.
 */
#include <jni.h>
#include <netdb.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

static jstring fail(JNIEnv *env, const char *message)
{
    (*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/IOException"), message);
    return NULL;
}

/* Connect to host on the port that ntapadmin.rpc.port gives; -1 when it can't. */
static int connect_to(JNIEnv *env, const char *host)
{
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty",
                                              "(Ljava/lang/String;)Ljava/lang/String;");
    jstring value = (*env)->CallStaticObjectMethod(env, system, get,
                                                   (*env)->NewStringUTF(env, "ntapadmin.rpc.port"));
    if (value == NULL) {
        return -1;
    }
    const char *port = (*env)->GetStringUTFChars(env, value, NULL);
    struct addrinfo hints = {0}, *found, *ai;
    hints.ai_family = AF_UNSPEC;
    hints.ai_socktype = SOCK_STREAM;
    int fd = -1;
    if (getaddrinfo(host, port, &hints, &found) == 0) {
        for (ai = found; ai != NULL && fd < 0; ai = ai->ai_next) {
            fd = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
            if (fd >= 0 && connect(fd, ai->ai_addr, ai->ai_addrlen) != 0) {
                close(fd);
                fd = -1;
            }
        }
        freeaddrinfo(found);
    }
    (*env)->ReleaseStringUTFChars(env, value, port);
    return fd;
}

JNIEXPORT jstring JNICALL
Java_netapp_manage_NaRPCTarget_rpcInvoke(JNIEnv *env, jclass cls, jstring hostname, jstring request)
{
    if (hostname == NULL || request == NULL) {
        return fail(env, "no host or no request");
    }
    const char *host = (*env)->GetStringUTFChars(env, hostname, NULL);
    int fd = connect_to(env, host);
    (*env)->ReleaseStringUTFChars(env, hostname, host);
    if (fd < 0) {
        return fail(env, "cannot connect to the RPC host");
    }

    const char *req = (*env)->GetStringUTFChars(env, request, NULL);
    size_t len = strlen(req), sent = 0;
    while (sent < len) {
        ssize_t n = send(fd, req + sent, len - sent, 0);
        if (n <= 0) {
            break;
        }
        sent += n;
    }
    (*env)->ReleaseStringUTFChars(env, request, req);
    if (sent < len || shutdown(fd, SHUT_WR) != 0) {
        close(fd);
        return fail(env, "cannot send the request");
    }

    size_t size = 4096, got = 0;
    char *reply = malloc(size);
    ssize_t n = 0;
    while (reply != NULL && (n = recv(fd, reply + got, size - got - 1, 0)) > 0) {
        got += n;
        if (size - got < 2) {
            size *= 2;
            reply = realloc(reply, size);
        }
    }
    close(fd);
    if (reply == NULL || n < 0) {
        free(reply);
        return fail(env, "cannot read the reply");
    }
    reply[got] = '\0';
    jstring result = (*env)->NewStringUTF(env, reply);
    free(reply);
    return result;
}
