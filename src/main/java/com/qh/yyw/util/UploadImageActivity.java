/*
 * Collects images in a one-row grid inside a horizontal scroll view, with an add cell, offered
 * until five images are present, that opens the camera or the gallery. Each chosen image is added
 * to imageList at once, loaded as a sampled bitmap and posted to handler, which encodes it as
 * base64 and uploads it. Success stores the server URL in the entry, and failure removes the
 * entry. The grid adapter reads and edits the same list object, so additions, deletions and upload
 * results all show up through notifyDataSetChanged. Subclasses seed the list with initUpload and
 * read or replace it with getImages and replaceImages.
 */
package com.qh.yyw.util;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qh.utils.CommonUtils;
import com.qh.utils.GlideUtils;
import com.qh.utils.HandlerThread;
import com.qh.widget.MyActivity;
import com.qh.widget.MyGridView;
import com.qh.yyw.DisplayAlbumActivity;
import com.qh.yyw.R;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

@SuppressLint("Registered")
public class UploadImageActivity extends MyActivity {

    /**
     * Request codes matched in onActivityResult for the camera and gallery intents started by
     * showPickDialog.
     */
    private static final int REQUEST_CAMERA = 101;
    private static final int REQUEST_PICK = 102;
    /**
     * Both values are passed to CommonUtils.loadSampledBitmap for camera and gallery images alike.
     */
    private static final int MAX_IMAGE_SIZE = 1280;
    private static final int IMAGE_QUALITY = 75;

    /**
     * Index for the camera temp file. showPickDialog formats the path with the current value and
     * the camera result formats it with photoCount++, so both name the same file; the first
     * capture uses index 0 and the next uses index 1.
     */
    private int photoCount = 0;

    /**
     * Must contain one %d, filled by photoCount; the default lives under the external storage
     * root.
     */
    private String tempPathPattern = Environment.getExternalStorageDirectory() + "/yyw/cache/tmp%d.jpg";

    /**
     * Each entry maps "imgLocal" to the local path or content URI string and, once uploaded,
     * "imgServer" to the returned URL.
     */
    private List<Map<String, String>> imageList;

    private MyGridView gridView;
    private HorizontalScrollView scrollView;
    private ImageGridAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout in place by now must contain hsvUploadImage and gridView, which
        // updateGridSize uses.
        scrollView = (HorizontalScrollView) findViewById(R.id.hsvUploadImage);
        // The list set by initUpload is kept when that ran first; otherwise an empty list is made.
        if(imageList == null){
            imageList = new ArrayList<>();
        }

        // The adapter gets this same list object, not a copy, so changes made on either side are
        // seen by both.
        adapter = new ImageGridAdapter(this, imageList);
        gridView = (MyGridView) findViewById(R.id.gridView);

        updateGridSize();

        gridView.setAdapter(adapter);
    }

    /**
     * Called by a subclass before super.onCreate: images is the list to start with (null gives an
     * empty one), pathPattern the camera file pattern with one %d (null keeps the default).
     */
    protected void initUpload(List<Map<String, String>> images, String pathPattern) {
        imageList = images;
        if (pathPattern != null) {
            tempPathPattern = pathPattern;
        }
    }

    /**
     * Removes an entry that gets no upload and resizes the grid.
     */
    private void dropImage(Map<String, String> image) {
        imageList.remove(image);
        updateGridSize();
        adapter.notifyDataSetChanged();
    }

    /**
     * One column per image, plus one for the add cell while fewer than five images are present,
     * and the grid is exactly as wide as its columns and the gaps between them. Example: 2 images,
     * a 100 px width and a 10 px margin give 3 columns and 3*100 + 3*10 - 10 = 320 px; an empty
     * list gives a single column one image wide.
     */
    private void updateGridSize() {
        int imageWidth = getResources().getDimensionPixelSize(R.dimen.upload_image_width);
        int itemMargin = getResources().getDimensionPixelSize(R.dimen.upload_image_margin);

        int numColumns;

        if(imageList.size() >= 5){
            numColumns = imageList.size();
        }
        else {
            numColumns = imageList.size() + 1;
        }

        int gridWidth;
        if(imageList.size() == 0){
            gridWidth = imageWidth;
        }
        else{
            gridWidth = imageWidth*numColumns + itemMargin*numColumns - itemMargin;
        }

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(gridWidth, LinearLayout.LayoutParams.MATCH_PARENT);
        gridView.setLayoutParams(params);
        gridView.setColumnWidth(imageWidth);
        gridView.setStretchMode(GridView.NO_STRETCH);
        gridView.setNumColumns(numColumns);

        // At five or more columns, the scroll view jumps to its right end 100 ms later, after
        // setLayoutParams has requested a new layout.
        if(numColumns >= 5){
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scrollView.fullScroll(View.FOCUS_RIGHT);
                }
            }, 100);
        }
    }

    /**
     * Clears and refills the existing list instead of assigning a new one, so the adapter keeps
     * reading the same object.
     */
    protected void replaceImages(List<Map<String, String>> images){
        this.imageList.clear();
        this.imageList.addAll(images);

        updateGridSize();
        adapter.notifyDataSetChanged();
    }

    /**
     * Returns the live list, so changes a caller makes also reach the adapter's data.
     */
    protected List<Map<String, String>> getImages(){
        return this.imageList;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored, and nothing is added.
        if (resultCode == RESULT_OK) {
            Message msg;
            switch (requestCode) {
                case REQUEST_CAMERA://拍照返回
                    String fileName = String.format(tempPathPattern, photoCount++);

                    Map<String, String> image = new HashMap<>();
                    image.put("imgLocal", fileName);
                    // The entry is added before the upload. The upload result later fills
                    // "imgServer" on this entry or removes it.
                    imageList.add(image);

                    updateGridSize();

                    Bitmap bitmap = CommonUtils.loadSampledBitmap(fileName, IMAGE_QUALITY, MAX_IMAGE_SIZE);

                    // The sampled bitmap and its entry travel together in one message, so the
                    // handler knows which entry to fill or drop.
                    msg = handler.obtainMessage(1, new Object[]{bitmap, image});
                    handler.sendMessage(msg);
                    break;

                case REQUEST_PICK://本地图库返回的图片
                    // No data shows the Image_Max message and adds no entry.
                    if(null == data)
                    {
                        CommonUtils.showToast(this, getString(R.string.Image_Max));
                        break;
                    }

                    // Here imgLocal holds the content URI as text; the file path to load from is
                    // looked up below in the MediaStore DATA column.
                    String file = data.getData().toString();

                    Map<String, String> image2 = new HashMap<>();
                    image2.put("imgLocal", file);
                    imageList.add(image2);

                    updateGridSize();

                    Uri uri = data.getData();
                    String[] proj = {MediaStore.Images.Media.DATA};
                    Cursor cursor = getContentResolver().query(uri, proj, null, null, null);

                    Bitmap bt = null;
                    if (cursor != null) {
                        cursor.moveToFirst();
                        String fname = cursor.getString(cursor.getColumnIndex(proj[0]));
                        cursor.close();
                        bt = CommonUtils.loadSampledBitmap(fname, IMAGE_QUALITY, MAX_IMAGE_SIZE);
                    }

                    // A missing cursor or an unloadable file leaves bt null, and the entry added
                    // above is dropped without an upload.
                    if (bt != null) {
                        msg = handler.obtainMessage(1, new Object[]{bt, image2});
                        handler.sendMessage(msg);
                    } else {
                        dropImage(image2);
                    }

                    break;
                default:
                    break;
            }
        }
     }

    /**
     * Created on the activity's thread, so uploads start from there. Each message carries one
     * bitmap to encode and upload, and the list entry it belongs to.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // obj is the Object[] built in onActivityResult, with the bitmap first and the list
            // entry second; msg.what is not read.
            Object[] upload = (Object[]) msg.obj;
            Bitmap bm = (Bitmap) upload[0];
            @SuppressWarnings("unchecked")
            final Map<String, String> image = (Map<String, String>) upload[1];



            // One request object per image, so each callback closes over its own entry.
            HandlerThread handlerThread = new HandlerThread(UploadImageActivity.this, true);

            handlerThread.setCallback(new HandlerThread.ResponseCallback() {
                @Override
                public void onSuccess(JSONObject response) throws Exception {
                    // Expects a JSON reply with returnData.url, which is stored as the entry's
                    // imgServer; the redraw then shows the uploaded image.
                    JSONObject returnData = response.getJSONObject("returnData");

                    String imgUrl = returnData.getString("url");
                    image.put("imgServer", imgUrl);

                    adapter.notifyDataSetChanged();
                }

                @Override
                public void onFailure(int kind, int code, String errMsg) {
                    // A toast appears only for a non-empty errMsg, which is appended to the
                    // ErrUploadImage text.
                    if(errMsg.length() > 0){
                        CommonUtils.showToast(UploadImageActivity.this, getString(R.string.ErrUploadImage) + errMsg);
                    }
                    // On failure the entry of this upload is dropped and the grid is resized.
                    dropImage(image);
                }
            });

            JSONObject jsonUpload = new JSONObject();
            try {
                String picString = CommonUtils.bitmapToBase64(bm);
                // Recycled as soon as the base64 string exists, since only the string is sent.
                bm.recycle();
                jsonUpload.put("data", picString);
            } catch (Exception e) {
                e.printStackTrace();
                CommonUtils.showToast(UploadImageActivity.this, getString(R.string.ErrUploadImage));
                dropImage(image);
                return;
            }

            // Sends the JSON {"data": base64} under the name uploadImage; the result arrives
            // through the callback above.
            handlerThread.request(true, "uploadImage", jsonUpload.toString());
        }
    };

    /**
     * Item 0 of strUploadImage starts the camera and item 1 the gallery; any other index does
     * nothing.
     */
    void showPickDialog() {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.Title_Select_Image))
                .setItems(R.array.strUploadImage, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            // 生成一个图片路径
                            String pathString = String.format(tempPathPattern, photoCount);
                            File tempPath = new File(pathString);

                            //创建文件路径
                            File parentPath = new File(tempPath.getParent());
                            if(!parentPath.exists()){
                                parentPath.mkdirs();
                            }

                            //先删除这个文件
                            if(tempPath.exists()){
                                tempPath.delete();
                            }

                            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            // The camera writes its picture to this file, which onActivityResult
                            // reads back under the same name.
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempPath));
                            startActivityForResult(intent, REQUEST_CAMERA);
                        }
                        else if (which == 1) {
                            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            startActivityForResult(intent, REQUEST_PICK);
                        }
                    }
                })
                .show();
    }

    public class ImageGridAdapter extends BaseAdapter {
        private Context context;
        private List items;
        private LayoutInflater inflater;

        ImageGridAdapter(Context c, List items) {
            this.context = c;
            this.inflater = LayoutInflater.from(c);
            this.items = items;
        }

        @Override
        public int getCount() {
            // Example: 3 images give 4 cells, the last being the add cell; 5 or more images give 5
            // cells and no add cell.
            if (items.size() < 5)
                return items.size() + 1;
            return 5;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * 显示图片，position超出图片数量时显示添加按钮。
         * @param position 位置
         * @param convertView view
         * @param parent ViewGroup
         * @return View
         */
        @Override
        @SuppressLint({"InflateParams", "SetTextI18n"})
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Recycled views keep their ViewHolder in the tag, so the child views are looked up
            // once per inflated cell.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_upload_image, null);
                holder = new ViewHolder(convertView, (ImageView) convertView.findViewById(R.id.image),
                        (ImageView) convertView.findViewById(R.id.vPick),
                        (ImageView) convertView.findViewById(R.id.iv_camera),
                        (TextView) convertView.findViewById(R.id.tv_cameraNum));

                convertView.setTag(holder);
            } else
                holder = (ViewHolder) convertView.getTag();

            if (position < items.size()) {
                final Map<String, String> image = (Map<String, String>) items.get(position);
                // Shows the server URL; imgServer is only set once the upload succeeds.
                GlideUtils.loadImage(context, image.get("imgServer"), holder.imageView);

                holder.imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The viewer gets a fresh list of {"image": imgServer} maps, one per
                        // entry, plus the tapped index as pos.
                        List images = new ArrayList();
                        for (int i = 0; i < UploadImageActivity.this.imageList.size(); i++) {
                            Map<String, String> item = new HashMap<>();
                            item.put("image", UploadImageActivity.this.imageList.get(i).get("imgServer"));
                            images.add(item);
                        }
                        Intent intent = new Intent(UploadImageActivity.this,
                                DisplayAlbumActivity.class);
                        intent.putExtra("pos", position);
                        intent.putExtra("AlbumData", (Serializable) images);
                        startActivity(intent);
                    }
                });

                // The position is stored on the button and read back at click time, because the
                // same button is rebound to other positions as cells are recycled.
                holder.deleteButton.setTag(position);
                holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = (int) v.getTag();
                        // Removing from items removes from the activity's imageList, the same
                        // object, before the grid is resized.
                        items.remove(position);
                        updateGridSize();
                        ImageGridAdapter.this.notifyDataSetChanged();
                    }
                });

                // An empty handler replaces the add-cell click that a recycled view may still
                // carry, so tapping an image cell's root does nothing.
                holder.rootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });
                holder.countText.setVisibility(View.GONE);
                holder.cameraIcon.setVisibility(View.GONE);
                holder.deleteButton.setVisibility(View.VISIBLE);
                holder.imageView.setVisibility(View.VISIBLE);
            } else {
                holder.rootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showPickDialog();
                    }
                });

                holder.deleteButton.setTag(position);
                // Shows the number the next image would take; 2 images give "(3/5)".
                holder.countText.setText("(" + (items.size() + 1 ) + "/5)");
                holder.countText.setVisibility(View.VISIBLE);
                holder.cameraIcon.setVisibility(View.VISIBLE);
                holder.deleteButton.setVisibility(View.GONE);
                holder.imageView.setVisibility(View.GONE);
            }

            return convertView;
        }

        /**
         * Holds one cell's root view and its four child views, kept in the cell's tag.
         */
        class ViewHolder {
            View rootView;
            ImageView imageView;
            ImageView deleteButton;
            ImageView cameraIcon;
            TextView countText;

            ViewHolder(View v, ImageView iv, ImageView delBt, ImageView cameraIcon, TextView countText) {
                this.rootView = v;
                this.imageView = iv;
                this.deleteButton = delBt;
                this.countText = countText;
                this.cameraIcon = cameraIcon;
            }
        }
    }
}
