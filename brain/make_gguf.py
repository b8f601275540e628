# Writes a tiny llama-architecture model (random weights, fixed seed) with the llama-spm tokenizer.
# Usage: make_gguf.py <llama.cpp source dir> <output .gguf>; needs <src>/gguf-py on PYTHONPATH.
import sys, types, numpy as np
try: import yaml  # gguf-py imports it only for model cards; not needed here
except ImportError: sys.modules["yaml"] = types.ModuleType("yaml")
import gguf
src, out = sys.argv[1], sys.argv[2]
voc = gguf.GGUFReader(f"{src}/models/ggml-vocab-llama-spm.gguf")
E, L, H, F, C = 64, 2, 4, 128, 512
n_vocab = len(voc.fields["tokenizer.ggml.tokens"].data)
w = gguf.GGUFWriter(out, "llama")
w.add_name("Little Rover companion (random)")
w.add_context_length(C); w.add_embedding_length(E); w.add_block_count(L); w.add_feed_forward_length(F)
w.add_head_count(H); w.add_head_count_kv(H); w.add_rope_dimension_count(E // H)
w.add_layer_norm_rms_eps(1e-5); w.add_vocab_size(n_vocab); w.add_file_type(gguf.LlamaFileType.MOSTLY_F16)
for k, f in voc.fields.items():
    if k.startswith("tokenizer."):
        t = f.types
        w.add_key_value(k, f.contents(), t[0], t[-1] if t[0] == gguf.GGUFValueType.ARRAY else None)
w.add_chat_template("{% for m in messages %}{% if loop.first %}[INST] {% endif %}{% if m['role'] == 'system' %}"
    "<<SYS>>\n{{ m['content'] }}\n<</SYS>>\n\n{% elif m['role'] == 'user' %}{{ m['content'] }} [/INST]"
    "{% else %}{{ m['content'] }}</s>[INST] {% endif %}{% endfor %}")
rng = np.random.default_rng(1234)
r = lambda *s: (rng.standard_normal(s) * 2.0 / np.sqrt(s[-1])).astype(np.float16)
one = lambda: np.ones(E, np.float32)
w.add_tensor("token_embd.weight", r(n_vocab, E)); w.add_tensor("output_norm.weight", one())
for i in range(L):
    b = f"blk.{i}."
    for n, t in [("attn_norm", one()), ("ffn_norm", one()), ("attn_q", r(E, E)), ("attn_k", r(E, E)),
                 ("attn_v", r(E, E)), ("attn_output", r(E, E)), ("ffn_gate", r(F, E)), ("ffn_up", r(F, E)),
                 ("ffn_down", r(E, F))]:
        w.add_tensor(b + n + ".weight", t)
w.write_header_to_file(); w.write_kv_data_to_file(); w.write_tensors_to_file(); w.close()
