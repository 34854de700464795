/*
 * Shows a list of album images as swipeable full-screen pages that can be panned and zoomed by
 * touch, and saves the current page's bitmap as a PNG. onCreate reads the start index and a list
 * of maps (each with an "image" URL) from the intent, inflates one page per entry and starts a
 * Glide bitmap load for each. When a bitmap arrives, its fit scale is stored as the ImageView's
 * tag and a touch listener is attached. All pages share one imageMatrix and one savedMatrix: each
 * touch copies the touched view's matrix in, edits it, passes it through clampScale and
 * centerImage, and writes it back to the view. Selecting a page resets the shared matrix to that
 * page's fit scale and clears the double-tap zoom state.
 */
package com.qh.yyw;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.qh.utils.CommonUtils;
import com.qh.widget.MyFragmentActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DisplayAlbumActivity extends MyFragmentActivity {
    /**
     * Index of the page shown first, read from the "pos" extra; it is 0 when the extra is absent.
     */
    private int startPosition = 0;
    /**
     * One map per page; its "image" value is both the Glide load source and the string hashed into
     * the saved file's name.
     */
    private List<Map<String, String>> albumList;

    // 显示图片的配置
    private ViewPager viewPager;
    /**
     * One inflated page per album entry, in album order; the adapter hands these same view objects
     * to the ViewPager and indexes them by position.
     */
    private List<View> pageViews = null;
    /**
     * Shows "n/total"; it is hidden when the album has one entry or none.
     */
    private TextView pageNumText = null;

    private float pinchStartDistance; //上次捏时的手指距离
    private static final int TOUCH_NONE = 0; //移动类型：无动作
    private static final int TOUCH_DRAG = 1; //移动类型：拖动
    private static final int TOUCH_ZOOM = 2; //移动类型：捏
    /**
     * Becomes DRAG on a single-finger press that is not a double tap, and ZOOM when a second
     * finger lands more than 10 px from the first; any finger lift sets it back to NONE.
     * ACTION_MOVE only acts in DRAG or ZOOM.
     */
    private int touchMode = TOUCH_NONE;
    /**
     * Screen size from CommonUtils serves as the viewport for the fit scale, centering and drag
     * limits, instead of the ImageView's measured size.
     */
    private int screenWidth;
    private int screenHeight;
    /**
     * Working matrix shared by every page; ACTION_DOWN reloads it from the touched view, so
     * between gestures it holds whatever the last touched, loaded or selected page left in it.
     */
    private Matrix imageMatrix = new Matrix();
    /**
     * Snapshot taken at press and at pinch start; drag and zoom rebuild imageMatrix from it on
     * each move so offsets don't pile up, and clampScale restores it when the scale passes
     * MAX_SCALE.
     */
    private Matrix savedMatrix = new Matrix();
    private PointF startPoint = new PointF(); //上次开始移动时的坐标
    private PointF midPoint = new PointF(); //手指捏中点

    // 双击配置
    static final float MAX_SCALE = 10f; //最大放大倍数
    static final float DOUBLE_TAP_SCALE = 2.5f; //双击效果的缩放率
    static final int DOUBLE_TAP_INTERVAL = 300; //解释双击循环时间：毫秒
    private long lastTapTime = 0; //上一次按下时的时间
    /**
     * Shared by all pages and reset on every page selection, so the first double tap on a newly
     * selected page always zooms in.
     */
    private Boolean zoomed = false; //双击缩放的状态，true是放大了原图，false是恢复了原图。
    /**
     * Fit scale of the start page; it is also put back into imageMatrix when the last page's
     * bitmap loads.
     */
    private float fitScale = 0; //起始页图片的适配缩放率
    /**
     * Set in onPageSelected; the save button reads pageViews and albumList at this index.
     */
    private int currentPage = 0; //当前页指针

    /**
     * Wires the back and save buttons, reads the album from the intent, builds one page per entry
     * with its image load, then attaches the adapter and jumps to startPosition. The pages exist
     * before setAdapter, so the adapter only adds and removes them.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_album);

        ImageView btnBack = (ImageView) this.findViewById(R.id.btnImgBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        ImageView btnSave = (ImageView) this.findViewById(R.id.btnImgSave);
        btnSave.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Takes the bitmap shown on the current page; if the drawable or its bitmap is
                // null, nothing is saved and no toast appears.
                BitmapDrawable bdImg = (BitmapDrawable) ((ImageView) pageViews.get(currentPage).findViewById(R.id.image1)).getDrawable();
                if (bdImg != null) {
                    Bitmap bt = bdImg.getBitmap();
                    if (bt != null) {
                        // The image string is hashed into the file name, so saving the same page
                        // twice replaces one file.
                        saveImage(bt, albumList.get(currentPage).get("image"));
                    }
                }
            }
        });

        Intent intent = getIntent();
        startPosition = intent.getIntExtra("pos", 0);
        // Unchecked cast of the serialized extra; albumList.size() below is called with no null
        // check, and each map is read for its "image" entry.
        albumList = (List<Map<String, String>>) intent.getSerializableExtra("AlbumData");

        // 画面大小设置
        screenWidth = CommonUtils.getScreenWidth(this);
        screenHeight = CommonUtils.getScreenHeight(this);

        pageViews = new ArrayList<>();
        viewPager = (ViewPager) this.findViewById(R.id.pager);
        final LayoutInflater inflate = this.getLayoutInflater();
        pageNumText = (TextView) findViewById(R.id.txtPicNo);
        // With zero or one image the counter is hidden; onPageScrolled still updates its text.
        if (albumList.size() <= 1) {
            pageNumText.setVisibility(View.GONE);
        }

        pageViews.clear();
        for (int i = 0; i < albumList.size(); i++) {
            //生成详细页
            View view = inflate.inflate(R.layout.list_album_product, null);
            final ImageView imgView = (ImageView) view.findViewById(R.id.image1);
            String imgUrl = albumList.get(i).get("image");
            // Final copy of the loop index for the callbacks, which compare it with startPosition
            // and with the last index.
            final int index = i;
            final ProgressBar pbLoadImg = (ProgressBar) view.findViewById(R.id.pbLoadImage);
            final TextView txtLoadErr = (TextView) view.findViewById(R.id.txtLoadErr);
            // The spinner stays until Glide reports either success or failure.
            pbLoadImg.setVisibility(View.VISIBLE);

            // Integer.MIN_VALUE for both sizes is Glide's original-size value, so the bitmap
            // arrives at its own dimensions and the fit scale below works on real pixel sizes;
            // dontAnimate makes the swap from the placeholder immediate.
            Glide.with(this).load(imgUrl).asBitmap().placeholder(R.mipmap.default_product).dontAnimate()
                    .into(new SimpleTarget<Bitmap>(Integer.MIN_VALUE, Integer.MIN_VALUE) {
                        @Override
                        public void onLoadFailed(Exception e, Drawable errorDrawable) {
                            // On failure the spinner is hidden and the error text shown; the
                            // placeholder stays and no touch listener is attached, so the page
                            // cannot be zoomed.
                            super.onLoadFailed(e, errorDrawable);
                            pbLoadImg.setVisibility(View.INVISIBLE);
                            txtLoadErr.setVisibility(View.VISIBLE);
                        }

                        @SuppressLint("ClickableViewAccessibility")
                        @Override
                        public void onResourceReady(final Bitmap resource, GlideAnimation<? super Bitmap> animation) {
                            imgView.setImageBitmap(resource);
                            pbLoadImg.setVisibility(View.INVISIBLE);

                            // A null bitmap is handled like a load error once the spinner is
                            // hidden.
                            if (resource == null) {
                                txtLoadErr.setVisibility(View.VISIBLE);
                            } else {
                                // 将图片相对于屏幕中心进行放大
                                float tmpScale = Math.min((float) (screenWidth * 1.0 / resource.getWidth()), (float) (screenHeight * 1.0 / resource.getHeight()));
                                // Stored on the view as a Float; the touch listener and
                                // onPageSelected parse it back from toString() as this page's
                                // minimum scale.
                                imgView.setTag(tmpScale);
                                // The shared matrix serves as scratch for this page's initial
                                // matrix; in the example centerImage then moves the 540 px high
                                // image down by (1920 - 540) / 2 = 690.
                                imageMatrix.setScale(tmpScale, tmpScale);
                                centerImage(imgView, resource);
                                imgView.setImageMatrix(imageMatrix);
                                // Records the start page's fit scale once its own bitmap has
                                // arrived.
                                if (index == startPosition) {
                                    fitScale = tmpScale;
                                }
                                // When the last page of a multi-page album loads, the shared
                                // matrix is reset to the start page's fit scale; only the scale is
                                // set, with no centering translation.
                                if (albumList.size() > 1 && index == (albumList.size() - 1)) {
                                    imageMatrix.setScale(fitScale, fitScale);
                                }

                                // カスタマイズgestlistener
                                View.OnTouchListener touchListener = new View.OnTouchListener() {
                                    @Override
                                    public boolean onTouch(View inView, MotionEvent event) {
                                        ImageView view = (ImageView) inView;
                                        // Minimum scale for clampScale and for the double-tap
                                        // restore, parsed from the Float tag set on load.
                                        float bottomScale = (float) CommonUtils.toDoubleOrZero(view.getTag().toString());

                                        // Masking with ACTION_MASK strips the pointer index, so
                                        // down and up events of secondary fingers match
                                        // ACTION_POINTER_DOWN and ACTION_POINTER_UP.
                                        switch (event.getAction() & MotionEvent.ACTION_MASK) {
                                            // 一番目のポインターがディスプレイ上にタッチする時、
                                            case MotionEvent.ACTION_DOWN:
                                                // Each touch starts from the touched page's own
                                                // matrix, whichever page loaded last.
                                                imageMatrix.set(view.getImageMatrix());
                                                // savedMatrix keeps the state before the gesture,
                                                // for the drag that may follow.
                                                savedMatrix.set(imageMatrix);
                                                startPoint.set(event.getX(), event.getY());
                                                // The double-tap test runs only for single-pointer
                                                // downs. A down within 300 ms of the previous down
                                                // toggles zoom instead of starting a drag; for
                                                // example, downs at 1000 and 1200 ms toggle, while
                                                // downs at 1000 and 1400 ms start a drag.
                                                if (event.getPointerCount() == 1)
                                                    if ((event.getEventTime() - lastTapTime) < DOUBLE_TAP_INTERVAL) {
                                                        if (zoomed) {
                                                            // サイズを元々のサイズに戻す。
                                                            imageMatrix.setScale(bottomScale, bottomScale);
                                                            zoomed = false;
                                                        } else {
                                                            //指定位置によって拡大縮小を行う
                                                            imageMatrix.postScale(DOUBLE_TAP_SCALE, DOUBLE_TAP_SCALE, event.getX(), event.getY());
                                                            zoomed = true;
                                                        }
                                                    } else {
                                                        touchMode = TOUCH_DRAG;
                                                    }
                                                // Updated on every down, so a third quick tap pairs
                                                // with the second one and toggles again.
                                                lastTapTime = event.getEventTime();
                                                break;
                                            // 最後のポインターが離れた時
                                            case MotionEvent.ACTION_UP:
                                                touchMode = TOUCH_NONE;
                                                // Lets the pager take touches again once the last
                                                // finger lifts.
                                                viewPager.requestDisallowInterceptTouchEvent(false);
                                                break;
                                            // マルティーポインターの場合、異なるポインターでディスプレイ上にタッチすると、
                                            case MotionEvent.ACTION_POINTER_DOWN:
                                                // A pinch starts only when the fingers are more than
                                                // 10 px apart, which also keeps the zoom ratio from
                                                // dividing by a near-zero distance.
                                                pinchStartDistance = distanceBetween(event);
                                                if (pinchStartDistance > 10f) {
                                                    savedMatrix.set(imageMatrix);
                                                    setMidPoint(midPoint, event);
                                                    touchMode = TOUCH_ZOOM;
                                                }
                                                // Set even when no pinch starts, so the pager won't
                                                // swipe while two fingers are down.
                                                viewPager.requestDisallowInterceptTouchEvent(true);
                                                break;
                                            // 他のポインターが離れた時
                                            case MotionEvent.ACTION_POINTER_UP:
                                                // Lifting any finger ends drag and pinch; moves do
                                                // nothing until the next ACTION_DOWN.
                                                touchMode = TOUCH_NONE;
                                                break;
                                            // ポインターが位置移動する場合
                                            case MotionEvent.ACTION_MOVE:
                                                // Drag rebuilds the matrix from savedMatrix plus the
                                                // total offset since the press, so each move
                                                // replaces the previous translation instead of
                                                // adding to it.
                                                if (touchMode == TOUCH_DRAG) {
                                                    imageMatrix.set(savedMatrix);
                                                    float[] values = new float[9];
                                                    imageMatrix.getValues(values);
                                                    float scaleWidth = values[Matrix.MSCALE_X];
                                                    // The x scale serves for both axes because all
                                                    // scaling here is uniform.
                                                    int curScreemHeight = (int) (resource.getHeight() * scaleWidth);
                                                    if (curScreemHeight <= screenHeight) { //现在的页图片高度是否超过屏幕？
                                                        //未超过，禁止上下移动。
                                                        imageMatrix.postTranslate(event.getX() - startPoint.x, 0);
                                                    } else {
                                                        imageMatrix.postTranslate(event.getX() - startPoint.x, event.getY() - startPoint.y);
                                                    }

                                                    // 判断touch动作是否需要viewpager动画
                                                    curScreemHeight = (int) (resource.getWidth() * scaleWidth);
                                                    if (curScreemHeight <= screenWidth) {
                                                        //如果没有超过屏幕，则不需要左右移动效果。
                                                        viewPager.requestDisallowInterceptTouchEvent(false);
                                                    } else {
                                                        if (values[Matrix.MTRANS_X] != 0f) {
                                                            if ((event.getX() - startPoint.x) > 0) {
                                                                //向右滑动时
                                                                viewPager.requestDisallowInterceptTouchEvent(true);
                                                            }
                                                        }
                                                        // Most negative x translation, where the image's
                                                        // right edge meets the screen's: a 2700 px wide
                                                        // image on a 1080 px screen gives -1620.
                                                        int maxMoveWidth = Math.round((scaleWidth * resource.getWidth() - screenWidth) * -1);
                                                        if ((Math.round(values[Matrix.MTRANS_X]) != maxMoveWidth) && (event.getX() - startPoint.x) < 0) {
                                                            //向左滑动且不是最大移动范围
                                                            viewPager.requestDisallowInterceptTouchEvent(true);
                                                        }
                                                    }
                                                } else if (touchMode == TOUCH_ZOOM) {
                                                    // Pinch scale is the current finger distance divided
                                                    // by the distance at pinch start, applied to the
                                                    // saved matrix around the starting midpoint; 200 px
                                                    // growing to 300 px scales by 1.5.
                                                    float newDistance = distanceBetween(event);
                                                    if (newDistance > 10f) {
                                                        imageMatrix.set(savedMatrix);
                                                        float curScale = newDistance / pinchStartDistance;
                                                        imageMatrix.postScale(curScale, curScale, midPoint.x, midPoint.y);
                                                    }
                                                }
                                                break;
                                        }
                                        // Runs after every event type, so double-tap and pinch
                                        // results are bounded and re-centered too.
                                        clampScale(bottomScale);
                                        centerImage(view, resource);
                                        view.setImageMatrix(imageMatrix);
                                        // Returning true consumes the event, so the ImageView
                                        // keeps receiving the rest of the gesture.
                                        return true;
                                    }

                                    // Distance between pointers 0 and 1; it is reached only from
                                    // the pointer-down and zoom-move paths, where a second pointer
                                    // is down.
                                    private float distanceBetween(MotionEvent event) {
                                        float dx = event.getX(0) - event.getX(1);
                                        float dy = event.getY(0) - event.getY(1);
                                        return (float) Math.sqrt(dx * dx + dy * dy);
                                    }

                                    // Midpoint of the first two pointers, the fixed center of the
                                    // pinch scale.
                                    private void setMidPoint(PointF point, MotionEvent event) {
                                        point.set((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
                                    }
                                };
                                imgView.setOnTouchListener(touchListener);
                            }
                        }
                    });

            // Added even while the load is pending or after it fails; the callbacks update this
            // same view later.
            pageViews.add(view);
        }

        // Serves the prebuilt pageViews; instantiateItem adds the stored view and returns it as
        // the key, which isViewFromObject compares by identity.
        PagerAdapter pagerAdapter = new PagerAdapter() {
            //获取当前窗体界面数
            @Override
            public int getCount() {
                return pageViews.size();
            }

            //断是否由对象生成界面
            @Override
            public boolean isViewFromObject(@android.support.annotation.NonNull View arg0, @android.support.annotation.NonNull Object arg1) {
                return arg0 == arg1;
            }

            //销毁position位置的界面
            @Override
            public void destroyItem(@android.support.annotation.NonNull View container, int position, @android.support.annotation.NonNull Object object) {
                ((ViewPager) container).removeView(pageViews.get(position));
            }

            //初始化position位置的界面
            @android.support.annotation.NonNull
            @Override
            public Object instantiateItem(@android.support.annotation.NonNull View container, int position) {
                ((ViewPager) container).addView(pageViews.get(position), 0);
                return pageViews.get(position);
            }
        };

        // On selection, resets the new page to its fit scale, centers it and clears the double-tap
        // state.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                ImageView imgView = (ImageView) pageViews.get(position).findViewById(R.id.image1);
                BitmapDrawable bdImg = (BitmapDrawable) imgView.getDrawable();
                // The save button reads currentPage: it follows the selected page, even one whose
                // image has not loaded yet.
                currentPage = position;
                if (bdImg != null) {
                    Bitmap bt = bdImg.getBitmap();
                    if (bt != null) {
                        // Scale 1 applies when the page has no tag, which happens until its bitmap
                        // has loaded.
                        float tmpScale = 1f;
                        if (imgView.getTag() != null) {
                            tmpScale = CommonUtils.toFloatOrZero(imgView.getTag().toString());
                        }
                        imageMatrix.setScale(tmpScale, tmpScale);
                        centerImage(imgView, bt);
                        imgView.setImageMatrix(imageMatrix);
                    }
                }
                // Cleared even when the page was not reset, so the next double tap zooms in.
                zoomed = false;
            }

            @SuppressLint("SetTextI18n")
            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
                // The counter follows the page at the left of the scroll, counted from 1; position
                // 2 of 5 shows "3/5".
                pageNumText.setText(String.valueOf(arg0 + 1) + "/" + String.valueOf(albumList.size()));
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });

        // The adapter is attached only after all pages are built, so getCount sees the full list.
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(startPosition);
    }

    /**
     * ビットマップのサイズを制限
     */
    protected void clampScale(float bottomScale) {
        // Both checks use the scale read before either change. Below the page's minimum, the
        // matrix becomes exactly that scale with no translation (centerImage adds it back); above
        // MAX_SCALE the gesture is reverted to savedMatrix.
        float[] values = new float[9];
        imageMatrix.getValues(values);
        if (values[Matrix.MSCALE_X] < bottomScale) {
            //如果小于最小的scale,则设置为最小值
            imageMatrix.setScale(bottomScale, bottomScale);
        }
        // For example, a pinch that doubles a 6x image to 12x is undone back to the scale at pinch
        // start.
        if (values[Matrix.MSCALE_X] > MAX_SCALE) {
            //max 10
            imageMatrix.set(savedMatrix);
        }
    }

    /**
     * 中心位置への設置
     */
    private void centerImage(ImageView imageView, Bitmap resource) {
        // Maps the bitmap's bounds through a copy of imageMatrix to get its rectangle on screen,
        // then adds one translation per axis: it centers the image when it is smaller than the
        // screen, otherwise it pulls a gap at one edge back.
        Matrix m = new Matrix();
        m.set(imageMatrix);
        RectF rect = new RectF(0, 0, resource.getWidth(), resource.getHeight());
        m.mapRect(rect);

        float height = rect.height();
        float width = rect.width();
        float deltaX = 0, deltaY = 0;

        //如果图片高度小于屏幕的高度，则垂直居中。
        if (height < screenHeight) {
            deltaY = (screenHeight - height) / 2 - rect.top;
        } else if (rect.top > 0) {
            //图片高度大于屏幕高度，但是顶部有不在范围内的区域，则向上移动此区域。
            deltaY = -rect.top;
        } else if (rect.bottom < screenHeight) {
            //图片高度大于屏幕高度，但是底部有不在范围内的区域，则向下移动此区域。
            deltaY = imageView.getHeight() - rect.bottom;
        }

        //如果图片宽度小于屏幕的宽度，则水平居中。
        if (width < screenWidth) {
            // For example, a 1000 px wide image at left 200 on a 1080 px screen moves by (1080 -
            // 1000) / 2 - 200 = -160.
            deltaX = (screenWidth - width) / 2 - rect.left;
        } else if (rect.left > 0) {
            //图片宽度大于屏幕宽度，但是左面有不在范围内的区域，则向左移动此区域。
            deltaX = -rect.left;
        } else if (rect.right < screenWidth) {
            //图片宽度大于屏幕宽度，但是右面有不在范围内的区域，则向右移动此区域。
            deltaX = screenWidth - rect.right;
        }

        // Only translation is added; the scale set by the caller is kept.
        imageMatrix.postTranslate(deltaX, deltaY);
    }


    /**
     * 保存文件
     */
    public void saveImage(Bitmap bitmap, String imgName) {
        // Writes into DCIM/yyw on external storage, with a file name made by CommonUtils.md5 from
        // the image string, so the same image always maps to one file.
        File file = new File(Environment.getExternalStorageDirectory() + "//DCIM//yyw//", CommonUtils.md5(imgName) + ".png");
        File dir = new File(file.getParent());
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // An existing file with that name is deleted and replaced.
        if (file.exists()) {
            file.delete();
        }
        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(file);
            // PNG is lossless, so Android ignores the quality value 90.
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, outputStream);
            outputStream.flush();
            // Closed here on success and again in finally; closing a FileOutputStream a second
            // time has no effect.
            outputStream.close();
            Toast.makeText(this, "图片保存到：" + dir, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception is logged and its message shown in a long toast.
            Toast.makeText(this, "图片保存异常：" + e.getMessage(), Toast.LENGTH_LONG).show();
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
