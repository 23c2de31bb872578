/*
 * chpatch_jni: the native part of android.chpatch.SysErr_Broadcast.
 */
#include <jni.h>
#include <string.h>
#include <netinet/in.h>
#include <arpa/nameser.h>
#include <resolv.h>

/*
 * Asks the system's resolver for host (an empty host asks for the root zone), waiting at most
 * timeout seconds. Returns 1 when the query is answered, 0 when it fails.
 */
JNIEXPORT jint JNICALL
Java_android_chpatch_SysErr_1Broadcast_sysErr_1DnsCheck(JNIEnv *env, jobject thiz,
        jstring host, jint timeout)
{
    struct __res_state state;
    unsigned char answer[NS_PACKETSZ];
    const char *name;
    int len;

    memset(&state, 0, sizeof(state));
    if (res_ninit(&state) != 0)
        return 0;
    state.retrans = timeout > 0 ? timeout : 1;
    state.retry = 1;

    name = host ? (*env)->GetStringUTFChars(env, host, NULL) : NULL;
    if (name != NULL && name[0] != '\0')
        len = res_nquery(&state, name, ns_c_in, ns_t_a, answer, sizeof(answer));
    else
        len = res_nquery(&state, ".", ns_c_in, ns_t_ns, answer, sizeof(answer));
    if (name != NULL)
        (*env)->ReleaseStringUTFChars(env, host, name);
    res_nclose(&state);

    return len > 0 ? 1 : 0;
}
