package com.fendator.capacitor.util.media

import com.google.common.util.concurrent.ListenableFuture

/**
 * True once the future has completed with a value; false while it is pending, after it was
 * cancelled or when it failed.
 */
fun <T> ListenableFuture<T>.isReady(): Boolean =
    isDone && !isCancelled && runCatching { get() }.isSuccess
