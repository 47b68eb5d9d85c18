package com.telrarix.telrarix;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.telrarix.telrarix.Object.Media;
import com.telrarix.telrarix.Object.UserAttribute;
import com.telrarix.telrarix.Object.UserProfile;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class Utils {

    /**
     * A full-screen overlay with a spinner in the middle. It is returned visible and swallows
     * taps while shown.
     */
    public static RelativeLayout createProgressView(Context context) {
        RelativeLayout progressView = new RelativeLayout(context);
        progressView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Clickable, so taps on the views underneath are taken while it shows.
        progressView.setClickable(true);

        ProgressBar progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        progressView.addView(progressBar, lp);
        return progressView;
    }

    public static float pxFromDp(Context context, float dp) {
        // For example, 80dp at density 2.0 is 160px.
        return dp * context.getResources().getDisplayMetrics().density;
    }

    public static float dpFromPx(Context context, float px) {
        // The inverse of pxFromDp: 160px at density 2.0 is 80dp.
        return px / context.getResources().getDisplayMetrics().density;
    }

    /**
     * Only touches the window, so it can run before setContentView.
     */
    public static void setupStatusBar(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            // The status bar color only applies with this flag. Both calls exist from Lollipop on.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.BLACK);
        }
    }

    /**
     * Short form of a count with the unit appended, for example 999, 1.2K or 3.4M. A negative
     * count shows as 0.
     */
    public static String formatCount(int count, String unit, Resources res) {
        if (count < 1000) {
            return Math.max(count, 0) + unit;
        } else if (count < 1000000) {
            // Truncates to one decimal: 1234 / 100 is 12, and / 10.0 gives 1.2. So 1999 shows 1.9,
            // never 2.0.
            return res.getString(R.string.count_thousand, count / 100 / 10.0) + unit;
        }
        // The same for millions: 3456789 / 100000 is 34, giving 3.4.
        return res.getString(R.string.count_million, count / 100000 / 10.0) + unit;
    }

    /**
     * Age of a time given in seconds: just now, minutes, hours, days, then the date.
     */
    public static String prettyTime(long created, Resources res) {
        // created is in seconds since the epoch. A time in the future gives a negative age and
        // shows as just now.
        long seconds = System.currentTimeMillis() / 1000 - created;
        if (seconds < 60) {
            return res.getString(R.string.just_now);
        } else if (seconds < 3600) {
            return res.getString(R.string.time_min_ago, seconds / 60);
        } else if (seconds < 86400) {
            // Whole units, rounded down: 5399 seconds shows as 1 hour.
            return res.getString(R.string.time_hour_ago, seconds / 3600);
        } else if (seconds < 7 * 86400) {
            return res.getString(R.string.time_day_ago, seconds / 86400);
        }
        // Anything older than a week shows the date in the default locale's format.
        return DateFormat.getDateInstance().format(new Date(created * 1000L));
    }

    /**
     * Missing keys keep the UserProfile defaults, so no string is left null.
     */
    public static UserProfile parseUserResponse(JSONObject json) {
        UserProfile user = new UserProfile();
        // -1 marks a response without a user id.
        user.userid = json.optInt("userid", -1);
        user.username = json.optString("username");
        user.displayName = json.optString("displayname");
        user.profileImageUrl = json.optString("profileimage");
        user.coverImageUrl = json.optString("coverimage");
        user.bio = json.optString("bio");
        // Any positive value counts as followed.
        user.followed = json.optInt("followed", 0) > 0;
        user.followingCount = json.optInt("following_count", 0);
        user.followedCount = json.optInt("follower_count", 0);
        user.mediaCount = json.optInt("media_count", 0);
        user.type = json.optInt("private", 0) > 0 ? UserProfile.AcctType.Private : UserProfile.AcctType.Public;
        return user;
    }

    /**
     * Reads the attributes of a login response; one without an email is not a login and throws.
     * An unset gender stays -1.
     */
    public static UserAttribute parseUserAttrResponse(JSONObject json) throws JSONException {
        UserAttribute attr = new UserAttribute();
        attr.email = json.getString("email");
        attr.gender = json.optInt("gender", -1);
        // A missing birth date reads as 0.
        attr.bdate = json.optLong("birthdate", 0);
        attr.bio = json.optString("bio");
        attr.token = json.optString("token");
        attr.isAdmin = json.optInt("admin", 0) > 0;
        attr.acctType = json.optInt("private", 0) > 0 ? UserProfile.AcctType.Private : UserProfile.AcctType.Public;
        return attr;
    }

    /**
     * Deletes a local file; a content URI is no file path, so nothing is deleted for it.
     */
    public static boolean deleteFile(String path) {
        return new File(path).delete();
    }

    /**
     * Sizes the view to the screen width keeping the image's ratio, capped at the screen height.
     */
    public static void adjustImageViewLayout(Context context, ImageView imageView, int imgWidth, int imgHeight) {
        // This also skips sizes left at -1 by a bounds decode that could not read the image.
        if (imgWidth <= 0 || imgHeight <= 0) return;

        // System metrics give the whole screen, not this context's.
        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        float ratio = (float) imgWidth / imgHeight;
        int width = dm.widthPixels;
        // On a 1080x1920 screen a 1000x3000 image gives 3240, which is over the height, so the
        // view becomes 640x1920.
        int height = (int) (width / ratio);
        if (height > dm.heightPixels) {
            height = dm.heightPixels;
            width = (int) (height * ratio);
        }
        imageView.getLayoutParams().width = width;
        imageView.getLayoutParams().height = height;
        imageView.requestLayout();
    }

    /**
     * Reads only the bounds of the image; on failure the dimensions are left as they were.
     */
    public static void getMediaDimension(Context context, String uri, Media media) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Only the size is read. No pixels are decoded, and the returned bitmap is null.
            options.inJustDecodeBounds = true;
            AssetFileDescriptor fd = context.getContentResolver().openAssetFileDescriptor(Uri.parse(uri), "r");
            BitmapFactory.decodeFileDescriptor(fd.getFileDescriptor(), null, options);
            fd.close();
            // When the data cannot be decoded, BitmapFactory sets both to -1 without throwing.
            media.imgWidth = options.outWidth;
            media.imgHeight = options.outHeight;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A heart grows in the middle of the target and fades out again.
     */
    public static void animateLikeAction(Context context, final View target, boolean liked) {
        // mutate gives this drawable its own state, so the alpha changes do not show on other
        // users of the same drawable.
        final Drawable heart = context.getResources().getDrawable(liked ? R.drawable.feed_like_icon_pressed : R.drawable.feed_like_icon).mutate();
        // The heart's full size is a third of the shorter side, and size / 2 below is its radius.
        final int size = Math.min(target.getWidth(), target.getHeight()) / 3;
        target.getOverlay().add(heart);

        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(800);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float f = animation.getAnimatedFraction();
                // The heart grows over the first quarter, 200 ms of the 800.
                int r = (int) (size / 2 * Math.min(f * 4, 1f));
                int cx = target.getWidth() / 2;
                int cy = target.getHeight() / 2;
                heart.setBounds(cx - r, cy - r, cx + r, cy + r);
                // The heart stays opaque until two thirds in, then fades: at f = 0.8 the alpha is
                // 255 * 0.6 = 153.
                heart.setAlpha((int) (255 * Math.min((1f - f) * 3, 1f)));
                target.invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Removed at the end so hearts do not pile up on the overlay.
                target.getOverlay().remove(heart);
            }
        });
        animator.start();
    }

    /**
     * Copies the file into the gallery; returns the new content URI, or null on failure.
     */
    public static String saveImageToGallery(ContentResolver cr, File file, String title, String description) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, title);
        values.put(MediaStore.Images.Media.DESCRIPTION, description);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        try {
            Uri uri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            // insert creates the gallery entry first, and the bytes are written to it afterwards.
            OutputStream out = cr.openOutputStream(uri);
            copy(file, out);
            // copy leaves the stream open, so it is closed here.
            out.close();
            return uri.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The source is cropped to its centre square and drawn as a circle inside a ring of color.
     */
    public static Bitmap getCircleBitmap(int color, Bitmap src) {
        int size = Math.min(src.getWidth(), src.getHeight());
        float radius = size / 2f;
        // A square output the size of the shorter side.
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        // The full circle in color is drawn first, and the photo circle drawn over it leaves the
        // ring.
        canvas.drawCircle(radius, radius, radius, paint);

        BitmapShader shader = new BitmapShader(src, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix matrix = new Matrix();
        // Centres the crop: a 200x100 source gives size 100 and a shift of 50 to the left.
        matrix.setTranslate(-(src.getWidth() - size) / 2f, -(src.getHeight() - size) / 2f);
        shader.setLocalMatrix(matrix);
        paint.setShader(shader);
        // The photo fills 92% of the radius, so the ring is 8% wide, for example 4px for size 100.
        canvas.drawCircle(radius, radius, radius * 0.92f, paint);
        return output;
    }

    /**
     * Up to four avatars on a white square: one fills it, two side by side, three as one above
     * two, four as two by two. Returns null for an empty list.
     */
    public static Bitmap createGroupImage(List<Bitmap> bitmaps) {
        if (bitmaps.isEmpty()) return null;

        int size = CONFIG.AvatarImageSize;
        int n = bitmaps.size();
        // Two or more avatars use half-size cells.
        int cell = n == 1 ? size : size / 2;
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        for (int i = 0; i < n; i++) {
            // With three, the indexes shift to 1, 2 and 3, so the first lands in the top row and
            // the others in the bottom row.
            int j = n == 3 ? i + 1 : i;
            int left = (j % 2) * cell;
            int top = (j / 2) * cell;
            // Two avatars side by side are centred vertically.
            if (n == 2) top = cell / 2;
            // The single top avatar of three is centred horizontally.
            if (n == 3 && i == 0) left = cell / 2;
            canvas.drawBitmap(bitmaps.get(i), null, new Rect(left, top, left + cell, top + cell), paint);
        }
        return output;
    }

    /**
     * Writes the bitmap as a JPEG into the cache dir; returns its path, or null on failure.
     */
    public static String saveBitmap(Context context, Bitmap bitmap) {
        if (bitmap == null) return null;

        try {
            // Each call gets a new unique name, so earlier files are not overwritten.
            File file = File.createTempFile("telrarix", ".jpg", context.getCacheDir());
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();
            return file.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // The first pass reads only the bounds into options.
        BitmapFactory.decodeResource(res, resId, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        // The second pass decodes the pixels at the chosen sample size.
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, options);
    }

    /**
     * The largest power of two that keeps both sides at or above the requested size, for
     * example 4000x3000 to 1080x810 gives 2.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        int halfWidth = options.outWidth / 2;
        int halfHeight = options.outHeight / 2;
        // Doubles while the image sampled at twice the current step would still cover both
        // requested sides.
        while (halfWidth / inSampleSize >= reqWidth && halfHeight / inSampleSize >= reqHeight) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }

    /**
     * Decodes the image sampled to the screen width and rotated by the given degrees; null on
     * any failure.
     */
    public static Bitmap normalizeBitmap(Context context, Uri uri, int imgWidth, int imgHeight, int rotate, boolean flag) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Filled in by hand so calculateInSampleSize, which reads only these two fields, works
            // without a bounds pass.
            options.outWidth = imgWidth;
            options.outHeight = imgHeight;
            int reqWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
            // The height that keeps the image's ratio at the screen width: 4000x3000 on a
            // 1080-wide screen gives 810 and a sample size of 2.
            int reqHeight = imgWidth > 0 ? reqWidth * imgHeight / imgWidth : 0;
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

            InputStream in = context.getContentResolver().openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            in.close();

            // Skips 0 and any whole turn, such as 360 or -360.
            if (bitmap != null && rotate % 360 != 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate(rotate);
                // filter true smooths the rotated pixels.
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static int getScreenOrientation(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // A square screen counts as landscape.
        return dm.widthPixels < dm.heightPixels ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * The preview size closest to the view's shape (within 0.1 of its ratio) and height; preview
     * sizes are landscape, so a tall view is turned first.
     */
    public static Camera.Size getOptimalPreviewSize(Context context, SurfaceView view, Camera camera) {
        List<Camera.Size> sizes = camera.getParameters().getSupportedPreviewSizes();
        int width = view.getWidth();
        int height = view.getHeight();
        // Before layout the view has no size yet, so the screen size is used.
        if (width == 0 || height == 0) {
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            width = dm.widthPixels;
            height = dm.heightPixels;
        }
        if (width < height) {
            int t = width;
            width = height;
            height = t;
        }
        // For example, a 1080x1920 view becomes 1920x1080 with ratio 1.78, so sizes from 1.68 to
        // 1.88 qualify.
        double ratio = (double) width / height;

        Camera.Size optimalSize = null;
        for (Camera.Size size : sizes) {
            if (Math.abs((double) size.width / size.height - ratio) > 0.1) continue;
            if (optimalSize == null || Math.abs(size.height - height) < Math.abs(optimalSize.height - height)) {
                optimalSize = size;
            }
        }
        // With no size within the ratio, the closest height alone decides. The result is null only
        // when no sizes are listed.
        if (optimalSize == null) {
            for (Camera.Size size : sizes) {
                if (optimalSize == null || Math.abs(size.height - height) < Math.abs(optimalSize.height - height)) {
                    optimalSize = size;
                }
            }
        }
        return optimalSize;
    }

    /**
     * Degrees to turn the preview of the back camera (id 0) for the current display rotation.
     */
    public static int getCameraDisplayOrientation(Context context) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(0, info);
        // Adding 360 keeps the result non-negative: orientation 0 at rotation 3 gives -270 + 360 =
        // 90.
        int rotation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        // Surface.ROTATION_0 to ROTATION_270 are 0 to 3
        return (info.orientation - rotation * 90 + 360) % 360;
    }

    /**
     * The canonical name is "city,state,country,CC"; the display name drops the country code.
     */
    public static String createGeoDisplayName(String placeName, Context context) {
        // For example, "X,Y,Z,CC" gives "X,Y,Z". A name with no comma, or only a leading one, is
        // returned whole.
        int index = placeName.lastIndexOf(',');
        return index > 0 ? placeName.substring(0, index) : placeName;
    }

    /**
     * Writes all bytes of the file to out; out is left open.
     */
    public static void copy(File src, OutputStream out) throws IOException {
        InputStream in = new FileInputStream(src);
        try {
            byte[] buffer = new byte[8192];
            int len;
            // read returns -1 at the end of the file, which ends the loop.
            while ((len = in.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }
        } finally {
            // Only the input is closed here.
            in.close();
        }
    }

    public static void clearCookies(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // No callback is needed for the result.
            CookieManager.getInstance().removeAllCookies(null);
            // flush writes the removal to storage now rather than later.
            CookieManager.getInstance().flush();
        } else {
            // Before Lollipop the sync manager must exist before getInstance can be used.
            CookieSyncManager.createInstance(context);
            CookieManager.getInstance().removeAllCookie();
            CookieSyncManager.getInstance().sync();
        }
    }

    /**
     * Applies CONFIG.language ("en", "zh", or "" for the system language) to the app's resources.
     */
    public static void updateLanguage(Context context) {
        Locale locale = CONFIG.language.isEmpty() ? Resources.getSystem().getConfiguration().locale : new Locale(CONFIG.language);
        // This also changes the default locale, which affects formatting such as the dates in
        // prettyTime.
        Locale.setDefault(locale);
        Resources res = context.getApplicationContext().getResources();
        // Copied so the current configuration object is not changed in place.
        Configuration config = new Configuration(res.getConfiguration());
        config.locale = locale;
        res.updateConfiguration(config, res.getDisplayMetrics());
    }
}
