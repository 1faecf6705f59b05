/*
 * Stand-in for the native game engine (library "hero"). It implements every native method of the
 * Java layer by logging the call through android.util.Log under the tag "hero", for example
 * "AdsManager.onAdShown callback=1 userData=2 skipped=false network=unity": strings as given,
 * numbers, arrays by their length, a user object by its id and first name. Nothing else.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

#define LINE_MAX_LEN 2048

typedef struct { char text[LINE_MAX_LEN]; size_t len; } line_t;

static void put(line_t *line, const char *text) {
    size_t n = strlen(text);
    if (line->len + n >= LINE_MAX_LEN) n = LINE_MAX_LEN - 1 - line->len;
    memcpy(line->text + line->len, text, n);
    line->len += n;
    line->text[line->len] = 0;
}

static void begin(line_t *line, const char *call) { line->len = 0; line->text[0] = 0; put(line, call); }

static void key(line_t *line, const char *name) { put(line, " "); put(line, name); put(line, "="); }

static void add_long(line_t *line, const char *name, jlong value) {
    char buf[32];
    snprintf(buf, sizeof buf, "%lld", (long long) value);
    key(line, name); put(line, buf);
}

static void add_bool(line_t *line, const char *name, jboolean value) {
    key(line, name); put(line, value ? "true" : "false");
}

static void put_string(JNIEnv *env, line_t *line, jstring value) {
    if (value == NULL) { put(line, "null"); return; }
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    put(line, chars);
    (*env)->ReleaseStringUTFChars(env, value, chars);
}

static void add_string(JNIEnv *env, line_t *line, const char *name, jstring value) {
    key(line, name); put_string(env, line, value);
}

static void add_array(JNIEnv *env, line_t *line, const char *name, jobjectArray value) {
    if (value == NULL) { key(line, name); put(line, "null"); return; }
    add_long(line, name, (*env)->GetArrayLength(env, value));
}

static jstring string_field(JNIEnv *env, jobject object, const char *field) {
    jclass cls = (*env)->GetObjectClass(env, object);
    jfieldID id = (*env)->GetFieldID(env, cls, field, "Ljava/lang/String;");
    return (jstring) (*env)->GetObjectField(env, object, id);
}

/* A user (com.lorrario.core.SocialUser or a subclass) as id/firstName. */
static void add_user(JNIEnv *env, line_t *line, const char *name, jobject user) {
    key(line, name);
    if (user == NULL) { put(line, "null"); return; }
    put_string(env, line, string_field(env, user, "id"));
    put(line, "/");
    put_string(env, line, string_field(env, user, "firstName"));
}

static void emit(JNIEnv *env, line_t *line) {
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    jstring tag = (*env)->NewStringUTF(env, "hero");
    jstring msg = (*env)->NewStringUTF(env, line->text);
    (*env)->CallStaticIntMethod(env, log, info, tag, msg);
}

#define NO_ARGS(name, cls, method) \
    JNIEXPORT void JNICALL name(JNIEnv *env, jobject self) { \
        line_t line; begin(&line, cls "." method); emit(env, &line); }

NO_ARGS(Java_com_lorrario_hero_mhgMusicPlayer_notifyStoped, "mhgMusicPlayer", "notifyStoped")
NO_ARGS(Java_com_lorrario_nativeui_VideoPlayer_native_1onVideoStopped, "VideoPlayer", "native_onVideoStopped")
NO_ARGS(Java_com_lorrario_googleadapter_gs_GooglePlusAdapter_onGooglePlusVerificationFinished,
        "GooglePlusAdapter", "onGooglePlusVerificationFinished")
NO_ARGS(Java_com_lorrario_googleadapter_gs_GooglePlusAdapter_onGoogleConnectionLost,
        "GooglePlusAdapter", "onGoogleConnectionLost")

JNIEXPORT void JNICALL Java_com_lorrario_ads_AdsManager_onAdShown(JNIEnv *env, jobject self,
        jlong callback, jlong userData, jboolean skipped, jstring network) {
    line_t line; begin(&line, "AdsManager.onAdShown");
    add_long(&line, "callback", callback);
    add_long(&line, "userData", userData);
    add_bool(&line, "skipped", skipped);
    add_string(env, &line, "network", network);
    emit(env, &line);
}

JNIEXPORT void JNICALL Java_com_lorrario_core_billing_BillingAdapter_purchaseFail(JNIEnv *env, jobject self,
        jint id, jstring productId) {
    line_t line; begin(&line, "BillingAdapter.purchaseFail");
    add_long(&line, "id", id);
    add_string(env, &line, "productId", productId);
    emit(env, &line);
}

JNIEXPORT void JNICALL Java_com_lorrario_core_billing_BillingAdapter_purchaseFinished(JNIEnv *env, jobject self,
        jstring productId, jstring orderId, jstring developerPayload) {
    line_t line; begin(&line, "BillingAdapter.purchaseFinished");
    add_string(env, &line, "productId", productId);
    add_string(env, &line, "orderId", orderId);
    add_string(env, &line, "developerPayload", developerPayload);
    emit(env, &line);
}

JNIEXPORT void JNICALL Java_com_lorrario_core_gs_GameServices_native_1INITIALIZATION(JNIEnv *env, jobject self,
        jint status, jstring message) {
    line_t line; begin(&line, "GameServices.native_INITIALIZATION");
    add_long(&line, "nStatus", status);
    add_string(env, &line, "sErrorMsg", message);
    emit(env, &line);
}

#define WEB_VIEW_EVENT(name, method) \
    JNIEXPORT void JNICALL name(JNIEnv *env, jobject self, jint handle, jstring url) { \
        line_t line; begin(&line, "WebViewWrapper." method); \
        add_long(&line, "handle", handle); add_string(env, &line, "url", url); emit(env, &line); }

WEB_VIEW_EVENT(Java_com_lorrario_nativeui_WebViewWrapper_webViewLoading, "webViewLoading")
WEB_VIEW_EVENT(Java_com_lorrario_nativeui_WebViewWrapper_webViewLoaded, "webViewLoaded")
WEB_VIEW_EVENT(Java_com_lorrario_nativeui_WebViewWrapper_webViewFailed, "webViewFailed")

JNIEXPORT void JNICALL Java_com_lorrario_googleadapter_gs_GooglePlusAdapter_onGooglePlusLogin(JNIEnv *env,
        jobject self, jint result, jobject user) {
    line_t line; begin(&line, "GooglePlusAdapter.onGooglePlusLogin");
    add_long(&line, "result", result);
    add_user(env, &line, "user", user);
    emit(env, &line);
}

JNIEXPORT void JNICALL Java_com_lorrario_googleadapter_gs_GooglePlusAdapter_onGooglePlusFriendVerified(
        JNIEnv *env, jobject self, jint result, jstring id) {
    line_t line; begin(&line, "GooglePlusAdapter.onGooglePlusFriendVerified");
    add_long(&line, "result", result);
    add_string(env, &line, "id", id);
    emit(env, &line);
}

JNIEXPORT void JNICALL Java_com_lorrario_googleadapter_gs_GooglePlusAdapter_onGooglePlusFriends(JNIEnv *env,
        jobject self, jint result, jobjectArray friends) {
    line_t line; begin(&line, "GooglePlusAdapter.onGooglePlusFriends");
    add_long(&line, "result", result);
    add_array(env, &line, "friends", friends);
    emit(env, &line);
}

JNIEXPORT void JNICALL Java_com_lorrario_googleadapter_gs_GooglePlusAdapter_onGooglePlusRequestResult(
        JNIEnv *env, jobject self, jint result) {
    line_t line; begin(&line, "GooglePlusAdapter.onGooglePlusRequestResult");
    add_long(&line, "result", result);
    emit(env, &line);
}

JNIEXPORT void JNICALL Java_com_lorrario_facebookadapter_FacebookAdapter_onFacebookLogin(JNIEnv *env,
        jobject self, jint result, jobject me) {
    line_t line; begin(&line, "FacebookAdapter.onFacebookLogin");
    add_long(&line, "result", result);
    add_user(env, &line, "me", me);
    emit(env, &line);
}

JNIEXPORT void JNICALL Java_com_lorrario_facebookadapter_FacebookAdapter_onFacebookFriends(JNIEnv *env,
        jobject self, jint result, jobjectArray friends) {
    line_t line; begin(&line, "FacebookAdapter.onFacebookFriends");
    add_long(&line, "result", result);
    add_array(env, &line, "friends", friends);
    emit(env, &line);
}

JNIEXPORT void JNICALL Java_com_lorrario_facebookadapter_FacebookAdapter_onRequestsResult(JNIEnv *env,
        jobject self, jint result, jobjectArray friends, jlong callback, jlong data) {
    line_t line; begin(&line, "FacebookAdapter.onRequestsResult");
    add_long(&line, "result", result);
    add_array(env, &line, "friends", friends);
    add_long(&line, "callback", callback);
    add_long(&line, "data", data);
    emit(env, &line);
}
