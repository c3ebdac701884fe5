package com.calbetro.rtc

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

class SubscribeEventsContinuation(private val collector: SubscribeEventsCollector, completion: Continuation<Any?>?) : ContinuationImpl(completion) {
    var result: Any? = null
    var label: Int = 0
    var savedValue: Any? = null

    /**
     * Stores the result and flags the label, then re-enters emit with a null value.
     */
    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // high bit marks this continuation as being resumed
        label = label or Int.MIN_VALUE
        return collector.emit(null, this)
    }
}
