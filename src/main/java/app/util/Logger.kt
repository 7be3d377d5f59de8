package app.util

object Logger {

    var enabled = false
    var tag = "tag"

    fun debug(text: String) {
        if (enabled) {
            val element = Thread.currentThread().stackTrace[3]
            val location = element.fileName + ":" + element.methodName + ":" + element.lineNumber
            StringBuilder().append(location).append(" ").append(text)
        }
    }

    fun warn(text: String) {
        val element = Thread.currentThread().stackTrace[3]
        val location = element.fileName + ":" + element.methodName + ":" + element.lineNumber
        StringBuilder().append(location).append(" ").append(text)
    }

    fun info(text: String) {
        val element = Thread.currentThread().stackTrace[3]
        val location = element.fileName + ":" + element.methodName + ":" + element.lineNumber
        StringBuilder().append(location).append(" ").append(text)
    }

    fun verbose(text: String) {
        if (enabled) {
            val element = Thread.currentThread().stackTrace[3]
            val location = element.fileName + ":" + element.methodName + ":" + element.lineNumber
            StringBuilder().append(location).append(" ").append(text)
        }
    }

    fun configure(tag: String, enabled: Boolean) {
        this.tag = tag
        this.enabled = enabled
    }
}
