# Makes a small stand-in for sface.onnx (no registry serves it): 1x3x112x112 RGB in, 128 values out, from 7x7 average
# pooling (3x16x16), centring and a fixed seeded projection. A real src/main/assets/sface.onnx replaces it.
import os, sys
out = sys.argv[1]; here = os.path.abspath(__file__)
if os.path.exists(os.path.join(os.path.dirname(here), "../src/main/assets/sface.onnx")): sys.exit()
if os.path.exists(out) and os.path.getmtime(out) > os.path.getmtime(here): sys.exit()
import numpy as np, onnx
from onnx import helper as h, numpy_helper as nh, TensorProto as T
w = np.random.default_rng(112).standard_normal((768, 128)).astype(np.float32) / 28
g = h.make_graph([
    h.make_node("AveragePool", ["input"], ["pool"], kernel_shape=[7, 7], strides=[7, 7]),
    h.make_node("Flatten", ["pool"], ["flat"]),
    h.make_node("ReduceMean", ["flat"], ["mean"], axes=[1]),
    h.make_node("Sub", ["flat", "mean"], ["centred"]),
    h.make_node("MatMul", ["centred", "w"], ["embedding"])],
    "sface", [h.make_tensor_value_info("input", T.FLOAT, [1, 3, 112, 112])],
    [h.make_tensor_value_info("embedding", T.FLOAT, [1, 128])], [nh.from_array(w, "w")])
m = h.make_model(g, opset_imports=[h.make_opsetid("", 13)]); m.ir_version = 7
onnx.checker.check_model(m); os.makedirs(os.path.dirname(os.path.abspath(out)), exist_ok=True); onnx.save(m, out)
