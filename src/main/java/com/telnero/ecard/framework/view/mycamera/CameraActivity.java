/*
 * Lets the user take a photo with an in-app camera preview, or take an image path from the
 * starting intent, then passes that image to a crop step chosen by the "isSquare" extra. In camera
 * mode the shutter button requests a picture, whose JPEG bytes are written to telnero.jpg under
 * the app's files folder. The crop button starts the crop on that file, and the reset button
 * rebuilds the preview for another shot. Modes 1 to 3 start a CameraHelper crop with request code
 * 2108, whose result onActivityResult shows and saves; mode 4 opens CameraCutActivity and closes
 * this screen. The camera is opened when a preview surface is created and released when it is
 * destroyed.
 */
package com.telnero.ecard.framework.view.mycamera;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.telnero.ecard.R;
import com.telnero.ecard.framework.base.EventBusActivity;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.framework.view.mycamera.roundhead.CameraCutActivity;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class CameraActivity extends EventBusActivity implements Camera.AutoFocusCallback,
        View.OnClickListener {
    public static String rootDir = Environment.getExternalStorageDirectory() + "/telnero/";
    public static String picDir = Environment.getExternalStorageDirectory() + "/telnero/pic/";
    private ImageView headImageView;

    /**
     * Defaults to true when the extra is missing, which picks the camera branch in onCreate.
     */
    private boolean fromCamera;// 判断是否来自系统相机
    private boolean csCamera;// 判断是否使用自带CS相机
    private String bitmapPath;// 传送相机路径


    private String logTag = "CameraMainActivity";
    /**
     * Set when a picture is requested, before onPictureTaken has written the file; the crop button
     * acts only while it is set.
     */
    private boolean photoPending = false;

    // 相机
    private Camera camera = null;
    /**
     * Replaced by a new preview on each reset; its surface callbacks open and release the camera.
     */
    private CameraPreview previewView = null;

    // 保存图片的唯一硬编码

    private Camera.PictureCallback pictureCallback = new Camera.PictureCallback()
    {
        // Writes the JPEG bytes unchanged to appDir/telnero.jpg, replacing any earlier shot. A
        // failed open or write is only printed, so the crop step may then find no file or an
        // incomplete one.
        @Override
        public void onPictureTaken(byte[] data, Camera camera)
        {
            if(!appDir.exists())
            {
                // 若文件夹没有被创建，生成它
                appDir.mkdirs();
            }
            // 这里的文件名是统一硬编码，想好了再去改代码

            BufferedOutputStream output = null;
            try
            {
                // The crop button and the CameraHelper path in onCreate use the same fixed name.
                photoFile = new File(appDir, "telnero.jpg");
                output = new BufferedOutputStream(new FileOutputStream(photoFile));
                output.write(data);
            }
            catch (FileNotFoundException e)
            {
                e.printStackTrace();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            finally
            {
                // Closing in finally releases the stream even when the write failed; output stays
                // null if the file could not be opened.
                if (output != null)
                {
                    try
                    {
                        output.close();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    private Uri imageUri;
    private File appDir;
    private File picDirFile;
    private File photoFile;
    private Button resetButton = null;
    private Button shutterButton = null;
    private Button cropButton = null;
    private LinearLayout cameraContainer = null;
    /**
     * Taken from "isSquare": values 1 to 4 pick a crop path, while 0 (the default) or any other
     * value starts no crop.
     */
    private int squareMode = 0;
    private boolean frontCamera = false;
    /**
     * Both start at 0 and end up as the largest supported picture size found in surfaceCreated;
     * they keep their values across resets.
     */
    private int previewWidth = 0;
    private int previewHeight = 0;

    /**
     * Allows one shot per preview: the shutter clears it and reset sets it again.
     */
    private boolean readyToShoot = true;

    private CameraHelper cameraHelper;

    /**
     * The path ends with "/", so appending "telnero.jpg" gives the same file the picture callback
     * writes.
     */
    public String getAppDirPath(Context con) {
        Logger.error(logTag,con.getApplicationContext().getFilesDir()+"/telnero/");
        return con.getApplicationContext().getFilesDir()+"/telnero/";
    }

    /**
     * Same folder as getAppDirPath plus pic/; the existing-image branch gives it to CameraHelper
     * and creates it when absent.
     */
    public String getPicDirPath(Context con){
        Logger.error(logTag,con.getApplicationContext().getFilesDir()+"/telnero/pic/");
        return con.getApplicationContext().getFilesDir()+"/telnero/pic/";
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // resultCode is only logged; each case dispatches on requestCode alone.
        Logger.error("onActivityResult",requestCode+"**"+resultCode);
        switch (requestCode)
        {
            case 0:
                break;
            // Passes the returned intent to cropFromCamera; 2106 below does the same with
            // cropFromGallery and the current squareMode.
            case 2107:
                // 调用相册裁切
                cameraHelper.cropFromCamera(data);
                Logger.error("onActivityResult","接收到拍照图片");
                break;
            case 2106:
                // 调用系统裁切
                cameraHelper.cropFromGallery(data,squareMode);
                Logger.error("onActivityResult","接收到图库图片");
                break;
            // 2108 is the request code given to every CameraHelper crop start here; a null intent
            // or a missing "data" bitmap leaves the screen unchanged.
            case 2108:
                if (data != null){
                    if(data.getParcelableExtra("data")!=null) {
                        headImageView.setVisibility(View.VISIBLE);
                        headImageView.setImageBitmap((Bitmap)data.getParcelableExtra("data"));
                        cameraHelper.saveCroppedImage(data,getAppDirPath(this));
                    }

                }
                break;

            default:
                break;
        }
    }

    /**
     * Ignores success and the passed camera. Reapplies JPEG format and continuous-picture focus to
     * this.camera, using the largest picture size as the preview size.
     */
    @Override
    public void onAutoFocus(boolean success, Camera camera)
    {
        Camera.Parameters params = this.camera.getParameters();
        params.setPictureFormat(ImageFormat.JPEG);
        params.setPreviewSize(previewWidth, previewHeight);
        params.setFocusMode(android.hardware.Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        this.camera.setParameters(params);
    }

    @Override
    public void onClick(View view) {
        if (view == resetButton) {
            // Removing the old preview destroys its surface, whose callback releases the camera;
            // the new preview opens it again once its own surface exists.
            cameraContainer.removeAllViews();
            previewView = new CameraPreview(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.FILL_PARENT);
            cameraContainer.addView(previewView, params);
            readyToShoot = true;
        } else if (view == shutterButton) {
            // camera is null before a surface exists or after opening failed, so the click is then
            // ignored.
            if (readyToShoot && camera != null) {
                camera.takePicture(null, null, pictureCallback);
                readyToShoot = false;
                photoPending = true;
            }
        } else if (view == cropButton) {
            if (photoPending) {
                File dirF = new File(getAppDirPath(this));
                    try {
                        // Points at the file the picture callback writes.
                        imageUri = Uri.parse(getAppDirPath(this)+"/telnero.jpg");
                        // Mode 4 finishes this activity instead of waiting for a result; mode 0
                        // starts nothing but still clears photoPending.
                        if(squareMode==1) {
                            cameraHelper.startSquareCrop(imageUri, null,2108,false);
                        }else if(squareMode==2){
                            // 调用系统裁切
                            cameraHelper.startRectCrop(imageUri, null,2108,false);
                        }else if(squareMode==3) {
                            cameraHelper.startFreeCrop(imageUri, null,2108,false);
                        }else if(squareMode==4){
                            // 调用相册裁切
                            Intent intent = new Intent(this, CameraCutActivity.class);
                            intent.putExtra("BitmapPath", getAppDirPath(this)+"/telnero.jpg");
                            intent.putExtra("isCamera", fromCamera);

                            startActivity(intent);
                            finish();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                // Cleared even if starting the crop threw, so another crop needs reset and a new
                // shot first.
                photoPending = false;
			}
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        setContentView(R.layout.camera_main);

        appDir = new File(getAppDirPath(this));
        picDirFile = new File(getPicDirPath(this));
        // Defaults when extras are missing: isSquare 0, isCamera true, isCSCamera false,
        // BitmapPath null, isFrontCamera false.
        squareMode = getIntent().getIntExtra("isSquare", 0);
        fromCamera = getIntent().getBooleanExtra("isCamera", true);
        csCamera = getIntent().getBooleanExtra("isCSCamera", false);
        bitmapPath = getIntent().getStringExtra("BitmapPath");
        frontCamera = getIntent().getBooleanExtra("isFrontCamera", false);

        Logger.error("CameraACtivity","isCamera"+fromCamera);
        headImageView = (ImageView) findViewById(R.id.headImage);

        //如果从系统相机来  从相片查看与选择
        if(fromCamera){
            // The helper receives the full path of the photo file, not the folder.
            cameraHelper=new CameraHelper(this, getAppDirPath(this)+"telnero.jpg",fromCamera,csCamera,frontCamera);

            cameraContainer = (LinearLayout) findViewById(R.id.cameraView);
            resetButton = (Button) findViewById(R.id.my_reset);
            shutterButton = (Button) findViewById(R.id.my_shutter);
            cropButton = (Button) findViewById(R.id.my_crop_btn);
            resetButton.setOnClickListener(this);
            shutterButton.setOnClickListener(this);
            cropButton.setOnClickListener(this);




            File uploadFile = new File(getAppDirPath(this));

            Logger.error(logTag,getAppDirPath(this));

            // File.delete removes a directory only when it is empty, so a folder that still holds
            // an earlier telnero.jpg stays. onPictureTaken recreates the folder when it is
            // missing.
            if(uploadFile.exists()){
                uploadFile.delete();
            }

            cameraContainer.removeAllViews();
            // Adding the preview to the layout is what leads to surfaceCreated, which opens the
            // camera.
            previewView = new CameraPreview(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.FILL_PARENT);
            cameraContainer.addView(previewView, params);

        }else{
            //从系统照片来 从系统照片查看和选择
            cameraHelper=new CameraHelper(this, getPicDirPath(this),fromCamera,csCamera,frontCamera);
            //创建保存的文件夹
            if (!picDirFile.exists()) {

                // 若文件夹没有被创建，生成它
                picDirFile.mkdirs();
            } else {
                picDirFile = new File(getPicDirPath(this));
            }

            // Uri.parse throws on null, so the intent must carry BitmapPath whenever isCamera is
            // false.
            imageUri = Uri.parse(bitmapPath);
            if(squareMode==1) {
                cameraHelper.startSquareCrop(imageUri, null,2108,false);
            }else if(squareMode==2){
                // 调用系统裁切
                cameraHelper.startRectCrop(imageUri, null,2108,false);
            }else if(squareMode==3) {
                cameraHelper.startFreeCrop(imageUri, null,2108,false);
            }else if(squareMode==4){
                // 调用相册裁切
                Intent intent = new Intent(this, CameraCutActivity.class);
                intent.putExtra("BitmapPath", bitmapPath);
                intent.putExtra("isCamera", fromCamera);
                // Finishing right after startActivity drops this screen from the back stack, so
                // going back from CameraCutActivity skips it.
                startActivity(intent);
                finish();
            }
        }
    }

    // 相机的实时预览
    class CameraPreview extends SurfaceView {

        private SurfaceHolder holder = null;

        public CameraPreview(Context context) {
            super(context);

            // The callback below ties the camera's lifetime to this surface.
            this.holder = this.getHolder();
            this.holder.addCallback(new SurfaceHolder.Callback() {

                @Override
                public void surfaceChanged(SurfaceHolder holder,int format, int width, int height) {
                    // Uses the largest picture size found in surfaceCreated; the preview size is
                    // applied only in onAutoFocus. Without an open camera there is no preview.
                    if (camera == null) {
                        return;
                    }
                    Camera.Parameters params = camera.getParameters();
                    params.setPictureFormat(ImageFormat.JPEG);
                    params.setPictureSize(previewWidth, previewHeight);
                    params.setFocusMode(android.hardware.Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                    camera.setParameters(params);
                    camera.startPreview();
                }

                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                    // Camera.open() with no argument opens the first back-facing camera. It
                    // throws while another app holds the camera; the screen then shows no preview.
                    try {
                        camera = Camera.open();
                    } catch (RuntimeException openException) {
                        openException.printStackTrace();
                        return;
                    }

                    camera.getParameters();


                    try
                    {
                        // Rotates only the on-screen preview for portrait; the JPEG bytes from
                        // takePicture keep the sensor orientation.
                        camera.setDisplayOrientation(90);

                        List<Camera.Size> sizes = camera.getParameters().getSupportedPictureSizes();
                        // 寻找最优的分辨率
                        for (Camera.Size s : sizes) {
                            // Keeps a size only when it beats the current best in both width and
                            // height. For 1280x720, 640x480, 1920x1080 and 2048x1080 the result is
                            // 1920x1080, because 2048x1080 is not taller.
                            if (s.width > previewWidth && s.height > previewHeight) {
                                previewWidth = s.width;
                                // 保留最大的分辨率
                                previewHeight = s.height;
                            }
                        }

                        // On IOException the camera is released and set to null, so
                        // surfaceChanged, the shutter and surfaceDestroyed all skip it.
                        camera.setPreviewDisplay(holder);
                    }
                    catch(IOException ioException)
                    {
                        camera.release();
                        camera = null;
                        ioException.printStackTrace();
                    }
                }

                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {
                    // Null when opening or setup failed, in which case it was already released or
                    // never opened.
                    if (camera == null) {
                        return;
                    }
                    // The preview is stopped and the camera released so that the next preview or
                    // another app can open it.
                    camera.stopPreview();
                    camera.release();
                    camera = null;
                }
            });
        }

    }

}
