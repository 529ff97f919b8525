/* Stand-in for the Qt native side's VPN worker, which runs the VPN core on the tun descriptor:
   this one only reports on stderr the descriptor that it was handed. */
#include <jni.h>
#include <stdio.h>

JNIEXPORT void JNICALL Java_com_Alrelor_AlrelorService_startWorker(JNIEnv *env, jobject service, jint socketFd)
{
    fprintf(stderr, "Native worker started on tun descriptor %d\n", socketFd);
}
