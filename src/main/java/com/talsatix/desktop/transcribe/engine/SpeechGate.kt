package com.talsatix.desktop.transcribe.engine

import kotlin.math.cos
import kotlin.math.log10
import kotlin.math.sin

/**
 * Detects where the voice is in 16 kHz mono audio and mutes the rest (music, jingles,
 * ads, applause).
 */
object SpeechGate {
  /** 20 ms analysis frames. */
  const val FRAME = PCM_RATE / 50

  /** 1 s blocks of FRAMES_PER_BLOCK frames. */
  const val FRAMES_PER_BLOCK = 50
  /**
   * Must be a power of two for the radix-2 FFT; the 320-sample frames are zero-padded to 512.
   */
  private const val FFT = 512
  const val SILENCE_DB = -58.0          // frames below this are silence
  const val ACTIVE_ABOVE_FLOOR_DB = 9.0 // min level above the overall floor, dB
  const val MIN_ACTIVE_FRAMES = 12      // active frames a block needs to count as speech
  const val MIN_SPREAD_DB = 6.0         // voice is bursty; side drones are level
  const val FLAT_MIN = 0.0015           // flatness range for a clean voice
  const val FLAT_MAX = 0.65
  const val MIN_WINDOW_SPEECH_S = 1.0   // minimum voice per window to be transcribed
  const val MUTE_GAP_S = 2.0            // never zero what looks like a voice gap

  private val hann = FloatArray(FRAME) { (0.5 - 0.5 * cos(2 * Math.PI * it / (FRAME - 1))).toFloat() }

  // FFT twiddle factors, precomputed once.
  private val cosT = FloatArray(FFT / 2) { cos(2 * Math.PI * it / FFT).toFloat() }
  private val sinT = FloatArray(FFT / 2) { sin(2 * Math.PI * it / FFT).toFloat() }

  /**
   * Bin width is 16000/512 = 31.25 Hz, so bin 3 ≈ 94 Hz and bin 128 = 4000 Hz.
   */
  private const val lowBin = 3       // ~94 Hz — ignore sub-bass rumble
  private const val highBin = FFT / 4 // 4 kHz

  fun analyse(pcm: FloatArray): GateResult {
    val nFrames = pcm.size / FRAME
    // 25 frames of 20 ms = 0.5 s.
    if (nFrames < FRAMES_PER_BLOCK / 2) return GateResult(emptyList(), 0.0) // under 0.5 s: no regions
    val db = DoubleArray(nFrames)
    val flat = DoubleArray(nFrames) // spectral flatness: voice tonal, music/noise flat

    val re = FloatArray(FFT)
    val im = FloatArray(FFT)
    for (f in 0 until nFrames) {
      var sum = 0.0
      for (i in 0 until FRAME) {
        val v = pcm[f * FRAME + i].toDouble()
        sum += v * v
      }
      // Mean-square level in dB; the 1e-12 keeps digital silence finite at -120 dB.
      db[f] = 10 * log10(sum / FRAME + 1e-12)
      // Silent frames get 1.0, the flattest value, and skip the FFT.
      flat[f] = if (db[f] < SILENCE_DB) 1.0 else flatness(pcm, f * FRAME, re, im)
    }

    val floorDb = percentile(db, 0.10) // steady floor ≈ ambience + jingle drone
    // E.g. a floor of -70 dB gives -61 dB, which is raised to the -58 dB silence line.
    val activeDb = maxOf(SILENCE_DB, floorDb + ACTIVE_ABOVE_FLOOR_DB)
    // Ceiling division: 130 frames → 3 blocks, the last holding 30 frames.
    val nBlocks = (nFrames + FRAMES_PER_BLOCK - 1) / FRAMES_PER_BLOCK
    val isSpeech = BooleanArray(nBlocks)
    for (b in 0 until nBlocks) {
      val s = b * FRAMES_PER_BLOCK
      val e = minOf(nFrames, s + FRAMES_PER_BLOCK)
      val active = (s until e).filter { db[it] > activeDb }
      if (active.size < MIN_ACTIVE_FRAMES) continue // mostly quiet floor → not speech
      // Voice is bursty: the level spread over all frames of the block must reach
      // MIN_SPREAD_DB.
      val dbs = DoubleArray(e - s) { db[s + it] }
      if (percentile(dbs, 0.90) - percentile(dbs, 0.15) < MIN_SPREAD_DB) continue
      // The median flatness of the active frames must lie in the voice range.
      val medFlat = percentile(DoubleArray(active.size) { flat[active[it]] }, 0.5)
      isSpeech[b] = medFlat in FLAT_MIN..FLAT_MAX
    }

    // Widen by one block each side so words at the region edges aren't clipped.
    val padded = BooleanArray(nBlocks)
    for (i in 0 until nBlocks) {
      // Padding reads isSpeech, not padded, so regions widen by exactly one block.
      padded[i] = isSpeech[i] ||
        (i > 0 && isSpeech[i - 1]) ||
        (i < nBlocks - 1 && isSpeech[i + 1])
    }

    val totalS = pcm.size.toDouble() / PCM_RATE
    val blockS = FRAMES_PER_BLOCK * FRAME.toDouble() / PCM_RATE
    val regions = mutableListOf<SpeechRegion>()
    var i = 0
    while (i < nBlocks) {
      if (!padded[i]) { i++; continue }
      val start = i
      // The region end is clamped to totalS because the last block may be partial.
      while (i < nBlocks && padded[i]) i++
      regions.add(SpeechRegion(start * blockS, minOf(totalS, i * blockS)))
    }
    val voiced = regions.sumOf { it.endS - it.startS }
    return GateResult(regions, voiced)
  }

  /** A copy of `pcm` with every non-speech gap of at least MUTE_GAP_S zeroed. Same
   *  length, so timestamps stay real. */
  fun muted(pcm: FloatArray, gate: GateResult): FloatArray {
    val out = pcm.copyOf()
    val totalS = pcm.size.toDouble() / PCM_RATE
    var cursor = 0.0
    for (r in gate.regions) {
      // Regions are built in ascending order, so cursor..startS is always the gap before each
      // region.
      mute(out, cursor, r.startS)
      cursor = r.endS
    }
    mute(out, cursor, totalS)
    return out
  }

  private fun percentile(v: DoubleArray, p: Double): Double {
    val s = v.sortedArray()
    // Lower nearest rank, no interpolation: p = 0.5 over 4 values takes index 1. The array must
    // not be empty.
    return s[((s.size - 1) * p).toInt()]
  }

  /** Spectral flatness (geometric/arithmetic mean of power) over the speech band. */
  private fun flatness(x: FloatArray, at: Int, re: FloatArray, im: FloatArray): Double {
    // The analyser reuses scratch buffers across frames; clear before each.
    re.fill(0f); im.fill(0f)
    for (i in 0 until FRAME) re[i] = x[at + i] * hann[i]
    fft(re, im)
    var log = 0.0
    var arith = 0.0
    val n = highBin - lowBin + 1
    for (k in lowBin..highBin) {
      val p = (re[k] * re[k] + im[k] * im[k]).toDouble() + 1e-12
      log += kotlin.math.ln(p)
      arith += p
    }
    // Ranges over (0, 1]: near 1 for flat noise, near 0 when power sits in a few peaks.
    return kotlin.math.exp(log / n) / (arith / n)
  }

  /** In-place radix-2 FFT; size fixed to FFT. */
  private fun fft(re: FloatArray, im: FloatArray) {
    val n = FFT
    var j = 0
    // Bit-reversal permutation, so the butterflies below can run in place.
    for (i in 1 until n) {
      var bit = n shr 1
      while (j and bit != 0) { j = j xor bit; bit = bit shr 1 }
      j = j xor bit
      if (i < j) {
        re[i] = re[j].also { re[j] = re[i] }
        im[i] = im[j].also { im[j] = im[i] }
      }
    }
    var len = 2
    while (len <= n) {
      // For len = 2 the step is 256; k·step always stays below FFT/2, inside the tables.
      val step = n / len // index step into the precomputed full-circle tables
      var i = 0
      while (i < n) {
        for (k in 0 until len / 2) {
          val wr = cosT[k * step]
          // A negative sine gives the forward transform.
          val wi = -sinT[k * step]
          val a = i + k
          val b = a + len / 2
          val vr = re[b] * wr - im[b] * wi
          val vi = re[b] * wi + im[b] * wr
          re[b] = re[a] - vr; im[b] = im[a] - vi
          re[a] += vr; im[a] += vi
        }
        i += len
      }
      len = len shl 1
    }
  }

  private fun mute(out: FloatArray, from: Double, to: Double) {
    // E.g. a 1.5 s gap between regions is left untouched.
    if (to - from < MUTE_GAP_S) return
    out.fill(0f, (from * PCM_RATE).toInt(),
      minOf(out.size, (to * PCM_RATE).toInt()))
  }
}
