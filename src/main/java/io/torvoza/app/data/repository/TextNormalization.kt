package io.torvoza.app.data.repository

import java.text.Normalizer

/**
 * NFKC folds compatibility forms, e.g. full-width "ＡＢＣ" becomes "ABC", so such spellings compare
 * equal.
 */
internal fun String.normalize(): String =
    Normalizer.normalize(this, Normalizer.Form.NFKC)

/** Call form of [String.normalize], usable as ::normalize. */
@JvmName("normalizeValue")
internal fun normalize(value: String): String = value.normalize()
