/*
 * Completion listener for one file upload. Each completed upload adds its file ID to the imageUrls
 * list held by the owner's owner. When that list has as many entries as there are bitmaps, it
 * advances the owning action.
 */
package am.imsdk.community.dynamic;

import am.imsdk.action.BaseAction;
import am.imsdk.d.download.FileUploader;

final class UploadDoneCallback implements BaseAction.ActionDoneEndListener {
    /**
     * 外部回调的一个实例
     */
    private UploadImageTask owner;

    /**
     * FileUploader类的一个实例
     */
    private final FileUploader task;

    UploadDoneCallback(UploadImageTask owner, FileUploader task) {
        this.owner = owner;
        this.task = task;
    }

    @Override
    public final void onActionDoneEnd() {
        // 记录已上传的文件，全部上传完成后进入下一步
        owner.owner.imageUrls.add(task.fileId);
        // The step advances only on exact equality, so it runs once: when the last of N uploads
        // adds the Nth ID.
        if (owner.owner.imageUrls.size() == owner.owner.bitmaps.size()) {
            owner.owner.nextStep();
        }
    }
}
