"""Writes a tiny Whisper-shaped model (the file names WhisperFiles reads) into argv[1].

The encoder passes the log-mel features through. The merged decoder maps each input token to
the next one through a small table keyed by token id mod 41, as a one-hot row of logits over
the 51865-token vocabulary, so a greedy decode follows the chain written in NEXT.
"""
import json, os, sys
import onnx
from onnx import TensorProto, helper

V, M, EOT = 51865, 41, 50257
SOT, ES, TRANSCRIBE, TS0 = 50258, 50262, 50359, 50364
NEXT = {SOT: ES, TRANSCRIBE: TS0, TS0: 100, 100: 101, 101: 102, 102: TS0 + 75,
        TS0 + 75: TS0 + 80, TS0 + 80: 103, 103: 104, 104: TS0 + 150, TS0 + 150: EOT}
VOCAB = {"Hi": 100, "\u0120th": 101, "ere": 102, "\u00c3": 103, "\u00a9": 104}

table = [EOT] * M
for k, v in NEXT.items():
    assert table[k % M] == EOT
    table[k % M] = v

out = sys.argv[1]
os.makedirs(os.path.join(out, "onnx"), exist_ok=True)

enc = helper.make_graph(
    [helper.make_node("Identity", ["input_features"], ["last_hidden_state"])], "encoder",
    [helper.make_tensor_value_info("input_features", TensorProto.FLOAT, [1, 80, 3000])],
    [helper.make_tensor_value_info("last_hidden_state", TensorProto.FLOAT, [1, 80, 3000])])

const = lambda name, t, dims, vals: helper.make_node(
    "Constant", [], [name], value=helper.make_tensor(name, t, dims, vals))
dec = helper.make_graph(
    [const("m", TensorProto.INT64, [], [M]),
     const("table", TensorProto.INT64, [M], table),
     const("depth", TensorProto.INT64, [], [V]),
     const("onoff", TensorProto.FLOAT, [2], [0.0, 5.0]),
     helper.make_node("Mod", ["input_ids", "m"], ["key"]),
     helper.make_node("Gather", ["table", "key"], ["next"]),
     helper.make_node("OneHot", ["next", "depth", "onoff"], ["logits"], axis=-1)],
    "decoder_merged",
    [helper.make_tensor_value_info("input_ids", TensorProto.INT64, [1, "seq"]),
     helper.make_tensor_value_info("encoder_hidden_states", TensorProto.FLOAT, [1, 80, 3000]),
     helper.make_tensor_value_info("use_cache_branch", TensorProto.BOOL, [1])],
    [helper.make_tensor_value_info("logits", TensorProto.FLOAT, [1, "seq", V])])

for graph, name in ((enc, "encoder_model_quantized"), (dec, "decoder_model_merged_quantized")):
    model = helper.make_model(graph, opset_imports=[helper.make_opsetid("", 13)])
    model.ir_version = 8
    onnx.checker.check_model(model)
    onnx.save(model, os.path.join(out, "onnx", name + ".onnx"))
with open(os.path.join(out, "vocab.json"), "w") as f:
    json.dump(VOCAB, f)
