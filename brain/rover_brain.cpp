// JNI bridge for uk.tellevia.littlerover.device.LocalBrain over llama.cpp's C API.
#include <jni.h>
#include <dlfcn.h>
#include <llama.h>
#include <algorithm>
#include <atomic>
#include <cstdio>
#include <string>
#include <thread>
#include <vector>

namespace {
std::atomic<bool> cancelled{false};
struct Brain { llama_model *model; llama_context *ctx; llama_sampler *smpl; };

void fail(JNIEnv *env, const char *msg) { env->ThrowNew(env->FindClass("java/lang/IllegalStateException"), msg); }

std::string bytes(JNIEnv *env, jbyteArray a) {
    std::string s(env->GetArrayLength(a), '\0');
    env->GetByteArrayRegion(a, 0, (jsize)s.size(), (jbyte *)s.data());
    return s;
}

// Once per process: quiet logs, then load ggml's CPU backends from this library's own folder
// (the JVM is the executable, so ggml's default search would miss them).
void init() {
    static bool done = [] {
        llama_log_set([](ggml_log_level l, const char *t, void *) { if (l == GGML_LOG_LEVEL_ERROR) fputs(t, stderr); }, nullptr);
        Dl_info info;
        std::string dir = ".";
        if (dladdr((void *)&init, &info) && info.dli_fname) {
            dir = info.dli_fname;
            dir = dir.find('/') == std::string::npos ? "." : dir.substr(0, dir.rfind('/'));
        }
        ggml_backend_load_all_from_path(dir.c_str());
        llama_backend_init();
        return true;
    }();
    (void)done;
}
}

extern "C" {
JNIEXPORT jlong JNICALL Java_uk_tellevia_littlerover_device_LocalBrain_nativeLoad(JNIEnv *env, jobject, jstring path) {
    init();
    const char *p = env->GetStringUTFChars(path, nullptr);
    llama_model *model = llama_model_load_from_file(p, llama_model_default_params());
    env->ReleaseStringUTFChars(path, p);
    if (!model) return fail(env, "the model could not be loaded"), 0;
    llama_context_params cp = llama_context_default_params();
    int train = llama_model_n_ctx_train(model);
    cp.n_ctx = cp.n_batch = train > 0 && train < 2048 ? train : 2048;
    cp.n_threads = cp.n_threads_batch = std::max(1u, std::min(4u, std::thread::hardware_concurrency() / 2));
    cp.abort_callback = [](void *) { return cancelled.load(); };
    llama_context *ctx = llama_init_from_model(model, cp);
    if (!ctx) return llama_model_free(model), fail(env, "no context for the model"), 0;
    llama_sampler *smpl = llama_sampler_chain_init(llama_sampler_chain_default_params());
    llama_sampler_chain_add(smpl, llama_sampler_init_top_k(40));
    llama_sampler_chain_add(smpl, llama_sampler_init_temp(0.8f));
    llama_sampler_chain_add(smpl, llama_sampler_init_dist(42));
    return (jlong) new Brain{model, ctx, smpl};
}

JNIEXPORT jbyteArray JNICALL Java_uk_tellevia_littlerover_device_LocalBrain_nativeReply(
        JNIEnv *env, jobject, jlong handle, jbyteArray system, jbyteArray user) {
    cancelled = false;
    auto *b = (Brain *)handle;
    if (!b) return fail(env, "the brain is not loaded"), nullptr;
    std::string sys = bytes(env, system), usr = bytes(env, user), prompt;
    llama_chat_message msgs[] = {{"system", sys.c_str()}, {"user", usr.c_str()}};
    if (const char *tmpl = llama_model_chat_template(b->model, nullptr)) {
        std::vector<char> buf(sys.size() + usr.size() + 512);
        int n = llama_chat_apply_template(tmpl, msgs, 2, true, buf.data(), (int)buf.size());
        if (n > (int)buf.size()) buf.resize(n), n = llama_chat_apply_template(tmpl, msgs, 2, true, buf.data(), n);
        if (n > 0) prompt.assign(buf.data(), n);
    }
    if (prompt.empty()) prompt = sys + "\n" + usr + "\nassistant:";
    const llama_vocab *vocab = llama_model_get_vocab(b->model);
    int n = -llama_tokenize(vocab, prompt.data(), (int)prompt.size(), nullptr, 0, true, true);
    std::vector<llama_token> toks(n > 0 ? n : 0);
    if (n <= 0 || llama_tokenize(vocab, prompt.data(), (int)prompt.size(), toks.data(), n, true, true) != n)
        return fail(env, "the prompt could not be tokenized"), nullptr;
    const int maxNew = 60, room = (int)llama_n_ctx(b->ctx) - maxNew;
    if (n > room) toks.erase(toks.begin() + 1, toks.begin() + 1 + (n - room));  // keep BOS and the newest text
    llama_memory_clear(llama_get_memory(b->ctx), true);
    llama_sampler_reset(b->smpl);
    std::string out;
    int rc = llama_decode(b->ctx, llama_batch_get_one(toks.data(), (int)toks.size()));
    if (rc != 0 && !cancelled) return fail(env, "the prompt could not be read"), nullptr;
    for (int i = 0; rc == 0 && i < maxNew && !cancelled; i++) {
        llama_token t = llama_sampler_sample(b->smpl, b->ctx, -1);
        if (llama_vocab_is_eog(vocab, t)) break;
        char piece[256];
        int len = llama_token_to_piece(vocab, t, piece, sizeof piece, 0, false);
        if (len > 0) out.append(piece, len);
        rc = llama_decode(b->ctx, llama_batch_get_one(&t, 1));
    }
    jbyteArray result = env->NewByteArray((jsize)out.size());
    env->SetByteArrayRegion(result, 0, (jsize)out.size(), (const jbyte *)out.data());
    return result;
}

JNIEXPORT void JNICALL Java_uk_tellevia_littlerover_device_LocalBrain_nativeCancel(JNIEnv *, jobject) { cancelled = true; }

JNIEXPORT void JNICALL Java_uk_tellevia_littlerover_device_LocalBrain_nativeClose(JNIEnv *, jobject, jlong handle) {
    auto *b = (Brain *)handle;
    if (!b) return;
    llama_sampler_free(b->smpl);
    llama_free(b->ctx);
    llama_model_free(b->model);
    delete b;
}
}
