package com.talsatix.desktop.transcribe.model

/** The Whisper base model: repository, pinned revision and files. */
object WhisperBase {
    const val REPO = "onnx-community/whisper-base"

    /** Full commit sha of the pinned revision. */
    const val REVISION = "27a07b4b52b3a4c5886134bb4320e93e1a4bbc7c"

    const val HOST = "huggingface.co"

    /** Lives under the revision, so a new revision is a new directory. */
    const val DIR_NAME = "whisper-base@27a07b4b52b3"

    /**
     * Paths are appended straight after the trailing slash. Naming the revision keeps the content
     * fixed, and DIR_NAME repeats its first 12 characters, so the two must change together.
     */
    const val BASE_URL = "https://$HOST/$REPO/resolve/$REVISION/"

    val FILES: List<ModelFile> = listOf(
        ModelFile(
            path = "onnx/encoder_model_quantized.onnx",
            size = 23_201_314L,
            sha256 = "5862993336bf33acd23736071aae2b32261d3b1b2f37780194460d4ef974dd46",
        ),
        ModelFile(
            path = "onnx/decoder_model_merged_quantized.onnx",
            size = 53_693_315L,
            sha256 = "fa3ef9902734ce5ae6f9ef2bdb2ba9a6c4b5785b09f4f420ce036573dc9d090b",
        ),
        ModelFile(
            path = "vocab.json",
            size = 1_036_584L,
            sha256 = "50d6a919f0a0601d56a04eb583c780d18553aa388254ba3158eb6a00f13e2c1a",
        ),
    )
}
