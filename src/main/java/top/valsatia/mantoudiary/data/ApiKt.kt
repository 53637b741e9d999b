@file:JvmName("ApiKt")

package top.valsatia.mantoudiary.data

fun String?.nullIfEmpty(): String? = if (this.isNullOrEmpty()) null else this
