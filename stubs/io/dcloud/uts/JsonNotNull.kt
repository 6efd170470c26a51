// Stand-in for the UTS runtime (a host program, not served): marks a property the JSON form always holds.
package io.dcloud.uts

@Retention(AnnotationRetention.RUNTIME)
annotation class JsonNotNull
