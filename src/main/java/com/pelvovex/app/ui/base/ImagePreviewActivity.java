/*
 * Shows a captured photo whose file path arrives in the IMAGE_PATH extra. The photo is decoded at
 * reduced size and rotated by the angle ImageUtils.readPictureDegree reports for that file.
 */
package com.pelvovex.app.ui.base;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;

import com.pelvovex.app.ui.BaseActivity;
import com.pelvovex.app.util.ImageUtils;
import com.pelvovex.chekoo.R;

public class ImagePreviewActivity extends BaseActivity {
    private static final String TAG = "ImagePreviewActivity";

    public static final String IMAGE_PATH = "imagePath";

    private Resources res;

    private ImageView preImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_preview);
        res = getResources();
        initControls();
    }

    /**
     * 初始化控件
     * 
     */
    private void initControls() {
        preImageView = (ImageView) findViewById(R.id.preview_image_view);

        // The caller must supply IMAGE_PATH in the extras.
        String imagePath = getIntent().getExtras().getString(IMAGE_PATH);// 拍照图片

        /*
         * 将压缩后的图片放到预览框中
         */
        int degree = ImageUtils.readPictureDegree(imagePath);
        Log.i(TAG, "ImagePreviewActivity.degree==>" + degree);
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // Each side is decoded at a quarter of its size, so a 4000x3000 photo becomes about
        // 1000x750 and needs one sixteenth of the memory.
        opts.inSampleSize = 4;
        Bitmap bitmap = BitmapFactory.decodeFile(imagePath, opts);// 得到bitmap
        if (bitmap == null) {
            return;// 文件不存在或读不出图片，预览框留空
        }
        // 得到图片的宽，高
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Log.d(TAG, "width=>" + width + ",height=>" + height);
        Matrix matrix = new Matrix();
        // A degree of 90 turns a 1000x750 bitmap into a 750x1000 one; createBitmap with filter set
        // to true smooths the rotated pixels.
        matrix.postRotate(degree);
        Bitmap newbmp = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
        preImageView.setImageBitmap(newbmp);

    }
}
