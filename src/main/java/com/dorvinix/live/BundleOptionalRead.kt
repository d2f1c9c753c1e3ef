package com.dorvinix.live

// Runs the guard before and after the load; a failing load is returned as a failed Result.
object BundleOptionalRead { fun <T> read(guard:()->Unit, load:()->T): Result<T> { guard(); val r=runCatching(load); guard(); return r } }
