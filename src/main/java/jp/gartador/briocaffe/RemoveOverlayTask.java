/*
 * Runs on the main thread after an overlay click. Unless the activity is stopped, it removes both
 * overlay images and shows the content with either the listener's message or the configured
 * default.
 */
package jp.gartador.briocaffe;

class RemoveOverlayTask implements Runnable {
    final OverlayClickListener listener;

    RemoveOverlayTask(OverlayClickListener OverlayClickListener) {
        this.listener = OverlayClickListener;

    }

    @Override
    public void run() {

        // Checked when the task runs rather than at click time, because the posted task may run
        // after the activity has stopped.
        if (this.listener.rootActivity.isStopped) return;

        this.listener.layout.removeView(this.listener.img);
        this.listener.layout.removeView(this.listener.img2);

        boolean closeAll = this.listener.useSecond;
        this.listener.rootActivity.contentManager.show(true, ((closeAll)?this.listener.message:RootActivityImpl.config.getDefaultMessage()));
    }
}
