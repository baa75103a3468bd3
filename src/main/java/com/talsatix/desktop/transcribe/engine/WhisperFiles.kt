/*
 * Paths, relative to a model directory, of the encoder, decoder and vocabulary.
 */
package com.talsatix.desktop.transcribe.engine

object WhisperFiles {
    const val ENCODER = "onnx/encoder_model_quantized.onnx"
    const val DECODER = "onnx/decoder_model_merged_quantized.onnx"
    const val VOCAB = "vocab.json"
}
