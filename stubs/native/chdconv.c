/*
 * Stand-in for the native CHD converter "chdconv": it hands the conversion on to Debian's
 * chdman (package mame-tools), writing the raw .bin to binPath and dropping chdman's cue.
 * Progress goes to the progress object's update(int). Returns 0 on success.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <sys/wait.h>

static void update(JNIEnv *env, jobject progress, int percent) {
    if (progress == NULL) return;
    jclass k = (*env)->GetObjectClass(env, progress);
    jmethodID m = (*env)->GetMethodID(env, k, "update", "(I)V");
    if (m != NULL) (*env)->CallVoidMethod(env, progress, m, percent);
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
    (*env)->DeleteLocalRef(env, k);
}

JNIEXPORT jint JNICALL Java_com_calbevex_wear_Chd_convert(JNIEnv *env, jclass c, jstring chd,
                                                          jstring bin, jobject progress) {
    const char *in = (*env)->GetStringUTFChars(env, chd, NULL);
    const char *out = (*env)->GetStringUTFChars(env, bin, NULL);
    char cue[4096];
    snprintf(cue, sizeof cue, "%s.cue", out);
    int fd[2];
    int rc = -1;
    if (pipe(fd) == 0) {
        pid_t pid = fork();
        if (pid == 0) {
            dup2(fd[1], 2);
            dup2(fd[1], 1);
            close(fd[0]);
            execlp("chdman", "chdman", "extractcd", "-f", "-i", in, "-o", cue, "-ob", out,
                   (char *) NULL);
            _exit(127);
        }
        close(fd[1]);
        /* chdman prints "Extracting, 12.3% complete..." lines ending in \r. */
        char buf[256];
        size_t len = 0;
        int last = -1;
        char ch;
        while (pid > 0 && read(fd[0], &ch, 1) == 1) {
            if (ch == '\r' || ch == '\n' || len == sizeof buf - 1) {
                buf[len] = 0;
                char *p = strstr(buf, "% complete");
                if (p != NULL) {
                    while (p > buf && (p[-1] == '.' || (p[-1] >= '0' && p[-1] <= '9'))) p--;
                    int percent = atoi(p);
                    if (percent != last) update(env, progress, last = percent);
                }
                len = 0;
            } else {
                buf[len++] = ch;
            }
        }
        close(fd[0]);
        int status;
        if (pid > 0 && waitpid(pid, &status, 0) == pid && WIFEXITED(status)) {
            rc = WEXITSTATUS(status);
        }
    }
    unlink(cue);
    if (rc == 0) update(env, progress, 100);
    (*env)->ReleaseStringUTFChars(env, chd, in);
    (*env)->ReleaseStringUTFChars(env, bin, out);
    return rc;
}
