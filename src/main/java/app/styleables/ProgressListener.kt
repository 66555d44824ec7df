package app.styleables

interface ProgressListener {
    fun hideProgress()
    /**
     * Takes the title first, then the message; updateProgress takes only a message.
     */
    fun showProgress(title:String,message:String)
    fun updateProgress(message: String)
}
