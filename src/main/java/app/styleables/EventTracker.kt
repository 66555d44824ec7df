package app.styleables

interface EventTracker {
    fun dispatch()
    /**
     * Takes the category first, then the name; logScreen takes only a name.
     */
    fun logEvent(category:String,name:String)
    fun logScreen(name: String)
}
