/*
 * Lets the user take a photo with the system camera and passes it on. A button starts the
 * image-capture intent. When that returns OK, the thumbnail bitmap from the "data" extra is shown
 * in result_iv and sent as the "new_image" extra to an activity started by the MultiCapture
 * action. Any exception in that step, such as an absent extra, is printed and the result ignored.
 */
package com.pelvovex.app.ui.base;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.pelvovex.app.bean.base.AppUploadPhoto;
import com.pelvovex.app.ui.BaseActivity;
import com.pelvovex.chekoo.R;

import java.util.ArrayList;

public class MyCameraActivity extends BaseActivity{
  private static final String TAG = MyCameraActivity.class.getSimpleName();
  private ArrayList<AppUploadPhoto> uploadPhotoList = new ArrayList<AppUploadPhoto>();
  private Button openBtn;
  /** Called when the activity is first created. */
  @Override
  public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.my_camera);
      openBtn = (Button)findViewById(R.id.open_camera_btn);
      openBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        openCamera();
      }
    });
 }
  
  /**
   * Request codes that tell the camera result apart from the follow-up capture-handler result.
   */
  private static final int CAMERA_REQUEST_CODE = 100;
  private static final int CAPTURE_HANDLER_REQUEST_CODE = 101;

  private void openCamera() {
    Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
    startActivityForResult(intent, CAMERA_REQUEST_CODE);
  }
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    Log.d(TAG, "Request Code: "+ requestCode);

    // Cancelled captures and any other request code fall through with nothing done.
    if (requestCode == CAMERA_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
      try {
        // A capture intent with no output location returns a small thumbnail Bitmap in the "data"
        // extra.
        Bitmap bmap = (Bitmap) data.getExtras().get("data");

        ImageView mResult = (ImageView) findViewById(R.id.result_iv);
        mResult.setImageBitmap(bmap);

        AppUploadPhoto item = new AppUploadPhoto();
        item.setUploadPhotoId(Long.valueOf(bmap.hashCode()));

        Intent intentMulti = new Intent("com.ztesoft.app.intent.action.MultiCapture");
        intentMulti.putExtra("new_image", bmap);
        startActivityForResult(intentMulti, CAPTURE_HANDLER_REQUEST_CODE);

      } catch (Exception e) {
        System.out.println(e.getMessage());
      }

    }

  }

}
