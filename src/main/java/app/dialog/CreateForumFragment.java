/*
 * Shows a dialog that creates a forum, or edits one when isEditing is true. The user enters a name
 * and can pick an image. The image source dialog starts an activity with request code 5 (gallery),
 * 15 (file) or 10 (camera). onActivityResult turns the result into a JPEG data URL held in
 * imageDataUrl. onSubmitClick builds a FileUploadRequest from the name and any image and passes it
 * to ForumViewModel2, calling bookmarkItem to create or rateItem to edit. The LiveData observers
 * set up in onViewCreated then hide the loading view, notify the saved listener and close the
 * dialog.
 */
package app.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProvider;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.fragment.AccountFormFragment;
import com.dorvora.android.acmobileandroidzebra.fragment.ImageSourceDialogFragment;
import com.dorvora.android.acmobileandroidzebra.model.forum.FileUploadRequest;
import com.dorvora.android.acmobileandroidzebra.model.forum.ForumItem2;
import com.dorvora.android.acmobileandroidzebra.util.AppLog;
import com.dorvora.android.acmobileandroidzebra.util.CampusUtils;
import com.dorvora.android.acmobileandroidzebra.util.ToastHelper;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import app.course.ForumViewModel2;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Dialog that creates a forum, or edits one when isEditing is set. setForumParams, setOnSavedListener
 * and, for editing, setForum must be called before the view is created, because the item and
 * listener are used without null checks.
 */
public class CreateForumFragment extends DialogFragment {
    private ForumViewModel2 forumViewModel;
    private String courseId;
    private String courseName;
    /**
     * Forum id given to setForumParams; it becomes the request's parent id and part of the
     * thumbnail file name.
     */
    private int parentId;
    private ImageView attachImageView;
    private TextView titleText;
    private TextView nonEmptyTitleText;
    private TextView updateImageText;
    private LinearLayout loadingLayout;
    /**
     * Most recently decoded image; cleared at the start of every successful activity result.
     */
    private Bitmap selectedBitmap;
    /**
     * Null until the first successful activity result, "" when such a result yields no image,
     * otherwise a "data:image/jpeg;base64," string that onSubmitClick attaches as the thumbnail.
     */
    private String imageDataUrl;
    private boolean isEditing;
    private ForumItem2 forumItem;
    private CreateForumFragment.OnForumSavedListener saveListener;

    /**
     * Returns the largest power of two that keeps both halved sides at or above the requested
     * size, or 1 when the image already fits. For a 4000x3000 image and 512x512, the halves are
     * 2000x1500: 1 passes, 2 passes (1000, 750), 4 fails (500 < 512), so it returns 4 and the
     * image decodes at 1000x750.
     */
    private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;

        // Downsampling is considered only when at least one side exceeds the request; otherwise
        // the sample size stays 1.
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Testing halves before doubling means the final factor never shrinks either side
            // below the requested size.
            while (halfHeight / inSampleSize >= reqHeight &&
                    halfWidth / inSampleSize >= reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * URIからの画像読み込み（軽量版）
     * @param context Context
     * @param imageUri 画像のURI
     * @param reqWidth 必要な幅
     * @param reqHeight 必要な高さ
     * @return 読み込んだBitmap、失敗時はnull
     */
    private Bitmap loadScaledBitmap(Context context, Uri imageUri, int reqWidth, int reqHeight) {
        // Opens the URI twice because the bounds pass consumes the first stream. Any exception, or
        // a provider that returns a null stream, yields null.
        try {
            InputStream inputStream = context.getContentResolver().openInputStream(imageUri);
            if (inputStream == null) return null;

            int sampleSize;
            try {
                // 1st: get image size (JUST INFO)
                final BitmapFactory.Options options = new BitmapFactory.Options();
                // Only outWidth and outHeight are filled here; no pixel memory is allocated.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(inputStream, null, options);

                // get scale for the image
                sampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

            } finally {
                // The finally block closes the first stream even if the bounds decode throws,
                // before the URI is reopened.
                inputStream.close();
            }

            // 2nd: decode the image
            InputStream inputStream2 = context.getContentResolver().openInputStream(imageUri);
            if (inputStream2 != null) {
                try {
                    final BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = sampleSize;
                    // RGB_565 stores 2 bytes per pixel and drops alpha, which the later JPEG
                    // encoding discards anyway.
                    options.inPreferredConfig = Bitmap.Config.RGB_565; // 軽量化
                    // decodeStream returns null for data it cannot decode, and the caller then
                    // treats that as no image.
                    return BitmapFactory.decodeStream(inputStream2, null, options);
                } finally {
                    inputStream2.close();
                }
            }
        } catch (Exception e) {
            return null;
        }
        // Reached only when the second open returns a null stream.
        return null;
    }

    private void onChooseFileClick(View v) {
        showImageSourceDialog();
    }

    /**
     * A name that is blank after trimming only shows the warning and sends nothing. Otherwise the
     * loading view appears, and the result comes back later through the bookmarkState or
     * ratingState observer.
     */
    private void onSubmitClick(EditText edForumName, View view) {
        if (edForumName.getText().toString().trim().isEmpty()) {
            nonEmptyTitleText.setVisibility(View.VISIBLE);
        } else {
            nonEmptyTitleText.setVisibility(View.GONE);

            // FileUploadRequestを作成（共通部分）
            FileUploadRequest file = new FileUploadRequest(parentId, edForumName.getText().toString().trim());

            // The thumbnail is attached only when a picked image produced a non-empty data URL, so
            // an edit without a new pick sends the name alone.
            if (imageDataUrl != null && !imageDataUrl.isEmpty()) {
                file.setThumbnailBase64(imageDataUrl);
                // The name is built from the parent id and the current milliseconds, for example
                // "thumbnail_forum_42_<millis>.jpg" for forum 42.
                file.setThumbnailFilename("thumbnail_forum_" + parentId + "_" + System.currentTimeMillis() + ".jpg");
            }

            // ローディング表示
            loadingLayout.setVisibility(View.VISIBLE);
            if (isEditing) {
                // Editing needs forumItem, because its item id selects the forum to update.
                forumViewModel.rateItem(courseId, courseName, parentId, forumItem.getItemId(), file);
            } else {
                forumViewModel.bookmarkItem(courseId, courseName, file);
            }
        }
    }

    private void onCloseClick(View view) {
        dismiss();
    }

    /**
     * Observer for bookmarkState. It shows the create toast for 3000 ms, hides loading, notifies
     * saveListener (which must be set) and closes the dialog.
     */
    private void onCreateSuccess(Boolean success) {
        ToastHelper.showLongToast(requireContext(), getString(R.string.create_forum_success), 3000L);
        loadingLayout.setVisibility(View.GONE);
        saveListener.onSaved();
        dismiss();
    }

    /**
     * Observer for ratingState. A non-null imageDataUrl selects the editing_forum_message toast
     * for 5000 ms; otherwise editing_forum_success is shown for 3000 ms.
     */
    private void onEditSuccess(Boolean success) {
        if (imageDataUrl != null) {
            ToastHelper.showLongToast(requireContext(), getString(R.string.editing_forum_message), 5000L);
        } else {
            ToastHelper.showLongToast(requireContext(), getString(R.string.editing_forum_success), 3000L);
        }
        loadingLayout.setVisibility(View.GONE);
        saveListener.onSaved();
        dismiss();
    }

    private static void setLoading(LinearLayout container, Boolean isLoading) {
        // Makes the submit button unclickable while the view model reports loading, so a second
        // tap cannot send another request.
        container.setClickable(!isLoading);
    }

    public static CreateForumFragment newInstance() {
        return new CreateForumFragment();
    }

    private void showImageSourceDialog() {
        // Maps the chosen source to a request code: 1 opens the gallery with code 5, 3 opens a
        // chooser for any openable file with code 15, and 2 opens the camera with code 10. Any
        // other value does nothing.
        ImageSourceDialogFragment dialog = new ImageSourceDialogFragment(new ImageSourceDialogFragment.ImageSourceListener() {
            @Override
            public void onImageSourceSelected(int sourceType) {
                Intent intent;

                switch (sourceType) {
                    case 1:
                        // ギャラリーから選択
                        intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        startActivityForResult(intent, 5);
                        break;

                    case 3:
                        // ファイルから選択
                        intent = new Intent(Intent.ACTION_GET_CONTENT);
                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                        // Any MIME type can be chosen here; onActivityResult decodes a bitmap only
                        // for image types.
                        intent.setType("*/*");
                        startActivityForResult(Intent.createChooser(intent, "操作の選択"), 15);
                        break;

                    case 2:
                        // カメラで撮影
                        try {
                            String[] missingPermissions = CampusUtils.getDeniedPermissions(getActivity(), new String[]{"android.permission.CAMERA"});
                            if (missingPermissions.length > 0) {
                                // When the camera permission is missing, this call only requests
                                // it with code 1 and does not open the camera.
                                requestPermissions(missingPermissions, 1);
                            } else {
                                intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                startActivityForResult(intent, 10);
                            }
                        } catch (Exception e) {
                            AppLog.errorTagged(AccountFormFragment.class, e.getMessage());
                        }
                        break;
                }
            }

            @Override
            public void onCancelled() {
                // Dialog was cancelled
            }
        });

        // The source dialog is shown on the activity's fragment manager, not as a child of this
        // dialog.
        dialog.show(requireActivity().getSupportFragmentManager(), "BottomSheetDialog");
    }

    private void showPreview(Uri previewImageUrl) {
        attachImageView.setVisibility(View.VISIBLE);
        Glide.with(requireContext()).load(previewImageUrl).into(attachImageView);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view model is scoped to this fragment, so it lasts as long as the dialog.
        forumViewModel = new ViewModelProvider(this).get(ForumViewModel2.class);
    }

    /**
     * BitmapをUriに変換するヘルパーメソッド
     * @param context Context
     * @param bitmap 変換対象のBitmap
     * @return 生成されたUri
     */
    public Uri saveBitmapToUri(Context context, Bitmap bitmap) {
        // Scales to exactly 1000x1000, so non-square images are stretched. The image is then
        // inserted into MediaStore under a time-stamped title, and the URI string it returns is
        // parsed.
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, 1000, 1000, true);
        return Uri.parse(MediaStore.Images.Media.insertImage(
                context.getContentResolver(),
                scaledBitmap,
                "image_avatar" + System.currentTimeMillis(),
                null
        ));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_add_forum, container, false);
    }

    public void setForumParams(String courseId, String courseName, int forumId, boolean isEditing) {
        this.courseId = courseId;
        this.courseName = courseName;
        // The forumId argument is stored as parentId.
        this.parentId = forumId;
        this.isEditing = isEditing;
    }

    public void setForum(ForumItem2 forumItem2) {
        this.forumItem = forumItem2;
    }

    public void setOnSavedListener(CreateForumFragment.OnForumSavedListener listener) {
        this.saveListener = listener;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() != null && getDialog().getWindow() != null) {
            final WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
            getDialog().getWindow().setAttributes(params);
            // Makes the dialog as wide as the screen, with its height fitted to the content.
            getDialog().getWindow().setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        LinearLayout btCreateForum = (LinearLayout) view.findViewById(R.id.btCreateForum);
        EditText edForumName = (EditText) view.findViewById(R.id.edForumName);
        TextView tvAction = view.findViewById(R.id.tvAction);
        TextView tvChooseFile = (TextView) view.findViewById(R.id.tvChooseFile);
        ImageView ivClose = (ImageView) view.findViewById(R.id.ivClose);
        titleText = view.findViewById(R.id.tvTitle);
        attachImageView = view.findViewById(R.id.ivAttachImage);
        nonEmptyTitleText = view.findViewById(R.id.tvTitleNotEmpty);
        updateImageText = view.findViewById(R.id.tvUpdateImage);
        loadingLayout = view.findViewById(R.id.llLoading);
        // In edit mode, the title, the name field and the action label are filled from forumItem,
        // and the current thumbnail is loaded.
        if (isEditing) {
            titleText.setText(getString(R.string.edit_forum_title, forumItem.getName()));
            updateImageText.setVisibility(View.VISIBLE);
            tvAction.setText(R.string.update);
            edForumName.setText(forumItem.getName());
            attachImageView.setVisibility(View.VISIBLE);
            String baseUrl = "https://app.example/_next/image?url=";
            String imagePath = "https://cdn.example/thumbs/course_item/" + forumItem.getItemId();
            String size = "&w=1920&q=75";
            // The current time in the URL, together with disabled disk and memory caching, makes
            // Glide fetch the image again every time the dialog opens, so a newly uploaded
            // thumbnail appears.
            String timestamp = "?v=" + System.currentTimeMillis();
            String imageUrl = baseUrl + imagePath + size + timestamp;

            Glide.with(requireContext())
                    .load(imageUrl)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .error(R.drawable.thumb_side_discussion)
                    .into(attachImageView);
        }
        tvChooseFile.setPaintFlags(tvChooseFile.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        tvChooseFile.setOnClickListener(this::onChooseFileClick);
        btCreateForum.setOnClickListener(v -> onSubmitClick(edForumName, v));
        ivClose.setOnClickListener(this::onCloseClick);
        // The observers use this fragment as lifecycle owner, so results are delivered only while
        // it is started.
        forumViewModel.bookmarkState.observe(this, this::onCreateSuccess);
        forumViewModel.ratingState.observe(this, this::onEditSuccess);
        forumViewModel.loading.observe(this, isLoading -> setLoading(btCreateForum, isLoading));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled or failed pick returns here and keeps the earlier image and data URL.
        if (resultCode != Activity.RESULT_OK) return;

        // Clearing first means a successful result that yields no bitmap sets imageDataUrl to ""
        // below.
        selectedBitmap = null; // 既存のBitmapを解放

        switch (requestCode) {
            case 10:
                // カメラで撮影した画像
                if (data != null && data.getExtras() != null) {
                    // A camera intent with no output URI returns only a small thumbnail bitmap in
                    // the "data" extra.
                    Bitmap bitmapCamera = (Bitmap) data.getExtras().get("data");
                    if (bitmapCamera != null) {
                        attachImageView.setVisibility(View.VISIBLE);
                        Glide.with(requireContext()).load(bitmapCamera).into(attachImageView);
                        selectedBitmap = bitmapCamera;
                    }
                }
                break;

            case 5:
            case 15:
                // ギャラリーまたはファイルから選択した画像
                if (data != null) {
                    final Uri uri = data.getData();
                    if (uri != null) {
                        // The preview appears for any returned URI. A bitmap is decoded only when
                        // the resolver reports an image MIME type, downsampled so that neither
                        // side falls below 512 when the source is larger.
                        showPreview(uri);
                        String mimeType = requireContext().getContentResolver().getType(uri);

                        if (mimeType != null && mimeType.startsWith("image/")) {
                            // 軽量版画像読み込み
                            selectedBitmap = loadScaledBitmap(requireContext(), uri, 512, 512);
                        }
                    }
                }
                break;
        }

        if (selectedBitmap != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // JPEG quality 85; NO_WRAP keeps the Base64 text on one line, which the data URL
            // needs.
            selectedBitmap.compress(Bitmap.CompressFormat.JPEG, 85, baos);
            String base64 = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
            imageDataUrl = "data:image/jpeg;base64," + base64;
        } else {
            imageDataUrl = "";
        }
    }

    /**
     * Called after a create or an edit succeeds, just before the dialog closes.
     */
    public interface OnForumSavedListener {
        void onSaved();
    }
}
