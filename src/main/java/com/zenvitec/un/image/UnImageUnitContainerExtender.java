/*
 * Adds image units to a note page container and handles image commands on image units that are
 * already there. Commands come in through performCommand: an internal add first asks for a
 * resolution, stores the choice in the context and then runs the normal add path. The add path
 * reads the image source from the context's extended data and decodes it into a Blob. It then
 * registers the Blob as an attachment, creates an image model sized to fit the page, and adds it
 * to the container. Edit and replace commands act only on a single selected image unit.
 */
package com.zenvitec.un.image;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;

import com.zenvitec.cm.Blob;
import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.ImageUtils;
import com.zenvitec.cm.IntentContent;
import com.zenvitec.cm.Size;
import com.zenvitec.df.controller.AttachmentsManager;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.INtUnitContainerExtender;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtPageController;
import com.zenvitec.nt.NtUnitCommandInfo;
import com.zenvitec.nt.NtUnitController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class UnImageUnitContainerExtender implements INtUnitContainerExtender {

    /**
     * Offers an edit-image menu entry only for children whose model type is "$image"; for any
     * other child it returns null rather than an empty list.
     */
    @Override
    public List<NtUnitCommandInfo> commandsForChildUnit(
            final NtUnitController childUnit) {
        List<NtUnitCommandInfo> commands = null;
        if ("$image".equals(childUnit.getModel().getModelType())) {
            final NtUnitCommandInfo editImage = new NtUnitCommandInfo(
                    NtCommand.CMD_EDIT_PHOTO,
                    childUnit.loadResourceString(R.string.ContextMenu_EditImage),
                    null, true);
            commands = new ArrayList<NtUnitCommandInfo>() {
                {
                    add(editImage);
                }
            };
        }
        return commands;
    }

    /**
     * Returns false for any command not listed, which tells the caller this extender did not
     * handle it.
     */
    @Override
    public boolean performCommand(NtCommand command, CmContext context,
            NtUnitController container) {
        boolean ret = true;
        switch (command) {
        case CMD_EDIT_PHOTO:
            this.handleEditImage(context, container);
            break;
        case CMD_ADD_IMAGE_UNIT:
            this.handleAddImageUnit(context, container);
            break;
        case CMD_INTERNAL_ADD_IMAGE_UNIT:
            this.handleInternalAddImageUnit(context, container);
            break;
        case CMD_READ_ALBUM:
            this.handleReadFromAlbum(context, container);
            break;
        default:
            ret = false;
            break;
        }

        return ret;
    }

    /**
     * The resolution dialog is shown from the UI thread, and the image is added from its click
     * handler, so nothing is added until the user picks a button.
     */
    private void handleInternalAddImageUnit(final CmContext context,
            final NtUnitController container) {
        CmTaskManager taskMan = CmTaskManager.getInstance();
        taskMan.safeRunOnUIThread(new Runnable() {
            @Override
            public void run() {
                CmUtils.selectDialog(R.string.Image_Resolution_Message,
                        R.string.Image_Resolution_Title,
                        R.string.Image_Resolution_Standard,
                        R.string.Image_Resolution_High,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                // AlertDialog.BUTTON_NEUTRAL = -3
                                // AlertDialog.SetPositiveButton = -1
                                // AlertDialog.SetNegativeButton = -2
                                context.setExtData("highResolution",
                                        (which == DialogInterface.BUTTON_NEGATIVE));
                                UnImageUnitContainerExtender.this
                                        .handleAddImageUnit(context, container);
                            }
                        }, false);
            }
        });
    }

    /**
     * The context argument is not read here; the model is built only from the manager and the
     * attachment ticket.
     */
    protected IModel createImageUnitModel(IModelManager modelManager,
            String imageTicket, CmContext context) {
        return UnImageUnit.createImageModel(modelManager, imageTicket);
    }

    /**
     * Turns the EXIF orientation tag into a clockwise angle in degrees. A read error, a missing
     * tag, or a flipped or transposed orientation all give 0, so such images are used without
     * rotation.
     */
    private int getRotateAngle(String filePath) {
        int attribute = 0;
        try {
            ExifInterface exif = new ExifInterface(filePath);
            attribute = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_UNDEFINED);
        } catch (IOException e) {
            attribute = 0;
            CmLog.error(e, "UnImageUnitContainerExtender.getRotateAngle");
        }

        int angle = 0;
        switch (attribute) {
        case ExifInterface.ORIENTATION_NORMAL:
            angle = 0;
            break;

        case ExifInterface.ORIENTATION_ROTATE_90:
            angle = 90;
            break;

        case ExifInterface.ORIENTATION_ROTATE_180:
            angle = 180;
            break;

        case ExifInterface.ORIENTATION_ROTATE_270:
            angle = 270;
            break;
        default:

            break;
        }

        return angle;
    }

    /**
     * The hd flag picks the decode bounds: 540x720 normally, 1080x1440 when hd is set.
     */
    Blob imageFromFile(File file, boolean hd, boolean deleteFile) {
        int width = 540;
        int height = 720;
        if (hd == true) {
            width = 1080;
            height = 1440;
        }

        Blob blob = null;
        Bitmap bitmap = null;
        try {
            bitmap = ImageUtils.createBitmapFromFile(file.getPath(), width,
                    height, null);
            // The finally block still runs on this early return, so a file marked for deletion is
            // removed even when decoding fails.
            if (bitmap == null)
                return null;
            // Reduce bitmap size to its proper dimensions since it may be
            // larger.
            float scale = ImageUtils.getBitmapScale(bitmap.getWidth(),
                    bitmap.getHeight(), width, height);
            // The decoded bitmap may still exceed the bounds; if getBitmapScale returns 2, the
            // factor is 0.5 and the bitmap is halved. A factor of 1 or more leaves the size
            // unchanged, because images are never enlarged.
            float scaleFactor = 1.0f / scale;

            int angle = this.getRotateAngle(file.getPath());

            // Rotation and shrinking are done in one createBitmap pass. The rotation is posted
            // before the scale, and the copy is skipped entirely when neither is needed.
            if (angle != 0 || scaleFactor < 1.0f) {
                Matrix matrix = new Matrix();

                if (angle != 0) {
                    matrix.postRotate(angle);
                }

                if (scaleFactor < 1.0f) {
                    matrix.postScale(scaleFactor, scaleFactor);
                }

                Bitmap oriBitmap = bitmap;

                bitmap = Bitmap.createBitmap(oriBitmap, 0, 0,
                        oriBitmap.getWidth(), oriBitmap.getHeight(), matrix,
                        true);
                // The source bitmap is recycled straight away so both full-size bitmaps are not
                // held at once.
                oriBitmap.recycle();
                if (bitmap == null)
                    return null;
            }

            blob = ImageUtils.createBlobFromBitmap(bitmap);

            bitmap.recycle();
        } finally {
            if (deleteFile) {
                file.delete();
            }
        }

        return blob;
    }

    /**
     * A "file:" URI is decoded in place and its file is left alone; a file URI with no path falls
     * through and returns null.
     */
    Blob imageFromUri(Uri uri, boolean hd) {
        if (uri.toString().startsWith("file:")) {
            String path = uri.getPath();
            if ((path != null))
                return this.imageFromFile(new File(path), hd, false);
        } else {
            // Any other URI is copied through the content resolver into a temporary file, because
            // decoding and EXIF reading both work from a file path.
            File file = null;
            FileOutputStream output = null;
            InputStream imageStream = null;
            try {
                file = File.createTempFile("noteanytime", "tmp",
                        CmUtils.getTemporaryDataDirectory());
                output = new FileOutputStream(file);
                imageStream = CmUtils.getApplicationContext()
                        .getContentResolver().openInputStream(uri);

                if (CmUtils.copyStream(output, imageStream)) {
                    // Both streams are closed and nulled before decoding, so the copy is complete
                    // on disk and the finally block does not close them again.
                    output.close();
                    output = null;
                    imageStream.close();
                    imageStream = null;

                    // The finally block runs after this call returns, so the temporary file is
                    // deleted only once decoding is done; a failed copy returns null.
                    return this.imageFromFile(file, hd, false);
                }

            } catch (IOException e) {
                CmLog.error(e, "UnImageUnitContainerExtender.imageFromUri");
            } finally {
                if (output != null) {
                    try {
                        output.close();
                    } catch (IOException e) {
                        CmLog.error(e,
                                "UnImageUnitContainerExtender.imageFromUri close out stream");
                    }
                }
                if (imageStream != null) {
                    try {
                        imageStream.close();
                    } catch (IOException e) {
                        CmLog.error(e,
                                "UnImageUnitContainerExtender.imageFromUri close in stream");
                    }
                }

                // The temporary copy is never kept
                if (file != null)
                    file.delete();
            }
        }

        return null;
    }

    /**
     * The intent content is disposed whether decoding succeeds or throws.
     */
    Blob imageFromIntentContent(IntentContent content, boolean hd) {
        try {
            return this.imageFromFile(content.getFile(), hd, false);

        } finally {
            content.dispose();
        }
    }

    /**
     * Expects the image source under "imageSource" in the context. The source may be a Uri, a
     * File, an IntentContent or a ready Blob, and a Blob is used as given without resizing. A File
     * is deleted after decoding only when "deleteFile" is true. Any failure logs an error and
     * returns false, and in that case no attachment or model is created.
     */
    public boolean addImageUnit(CmContext context, NtUnitController container) {
        if (context == null) {
            CmLog.error("addImageUnit: No context, No image.");
            return false;
        }

        Object dataSource = context.getExtData("imageSource");
        if (dataSource == null) {
            CmLog.error("addImageUnit: No image data.");
            return false;
        }

        boolean highResolution = context.getExtData("highResolution", false);

        Blob blob = null;

        if ((dataSource instanceof Uri)) {
            Uri uri = ((Uri) dataSource);
            blob = this.imageFromUri(uri, highResolution);
        } else if ((dataSource instanceof File)) {
            boolean deleteFile = context.getExtData("deleteFile", false);
            File file = ((File) dataSource);
            blob = this.imageFromFile(file, highResolution, deleteFile);
        } else if ((dataSource instanceof IntentContent)) {
            IntentContent content = ((IntentContent) dataSource);
            blob = this.imageFromIntentContent(content, highResolution);
        } else if ((dataSource instanceof Blob)) {
            blob = ((Blob) dataSource);
        }

        else {
            CmLog.error("addImageUnit: Unknown data source.");
            return false;
        }

        if (blob == null) {
            CmLog.error("addImageUnit: Cannot retrieve data.");
            return false;
        }

        AttachmentsManager attachMan = container.getDocument()
                .getAttachmentManager();
        String imageTicket = attachMan.registerAttachment(blob,
                blob.getMimeType(), null);

        IModelManager modelManager = container.getModelManager();
        IModel newModel = this.createImageUnitModel(modelManager, imageTicket,
                context);

        NtPageController pageController = container.getPageController();

        Size size = ImageUtils.getBitmapSizeFromBlob(blob);
        float width = size.width;
        float height = size.height;

        // The unit is limited to a quarter of the paper in each direction. The width is capped
        // first and the height is scaled to match, then the height check can shrink both again, so
        // the aspect ratio is kept. With paper 800 wide and 1200 high, a 400x300 image becomes
        // 200x150, which is under the height limit of 300.
        float maxWidth = pageController.getPaperWidth() / 4.0f;
        float maxHeight = pageController.getPaperHeight() / 4.0f;

        if (width > maxWidth) {
            height = (float) ((double) height * (maxWidth / (double) width));
            width = maxWidth;
        }

        if (height > maxHeight) {
            width = (float) ((double) width * (maxHeight / (double) height));
            height = maxHeight;
        }

        newModel.setProperty("width", width);
        newModel.setProperty("height", height);

        // These context values tell addUnit to place the new unit at the centre and leave it
        // selected without focus. They must be set before addUnit reads the context.
        context.setExtData("tapPos", NtUnitController.AddUnitPosition.CENTERCENTER);
        context.setExtData("toFocus", false);
        context.setExtData("toSelect", true);

        container.addUnit(newModel, context);

        return true;
    }

    /**
     * On failure the user only sees a confirmation dialog whose button does nothing; the cause is
     * already in the log written by addImageUnit.
     */
    private void handleAddImageUnit(CmContext context,
            NtUnitController container) {
        boolean success = this.addImageUnit(context, container);

        if (!success) {
            CmUtils.confirmDialog(R.string.Send_Evernote_Error_04, 0,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // nop
                        }
                    });
        }
    }

    /**
     * Replaces the image only when exactly one unit is selected and it is an image unit; otherwise
     * nothing happens.
     */
    private void handleReadFromAlbum(CmContext context,
            NtUnitController container) {
        List<NtUnitController> selectedUnits = container
                .getSelectedUnitControllers();
        if (selectedUnits.size() == 1) { // 選択ユニットが1つの場合のみ
            UnImageUnit imageUnit = CmUtils.as(selectedUnits.get(0),
                    UnImageUnit.class);
            if (imageUnit != null) {
                imageUnit.replaceImage();
            }
        }
    }

    /**
     * Same single-selection rule as for reading from the album, but it opens the image editor
     * instead of replacing the image.
     */
    protected void handleEditImage(CmContext context,
            NtUnitController container) {
        List<NtUnitController> selectedUnits = container
                .getSelectedUnitControllers();
        if (selectedUnits.size() == 1) { // 選択ユニットが1つの場合のみ
            UnImageUnit imageUnit = CmUtils.as(selectedUnits.get(0),
                    UnImageUnit.class);
            if (imageUnit != null) {
                imageUnit.editImage();
            }
        }
    }
}
