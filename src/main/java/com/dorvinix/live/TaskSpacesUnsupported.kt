/*
 * Exception thrown when the service does not report task-space contract 1.
 */
package com.dorvinix.live

class TaskSpacesUnsupported : Exception("当前服务尚不支持规划位合同 1。")
