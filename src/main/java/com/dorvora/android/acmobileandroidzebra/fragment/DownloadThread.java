/*
 * Prepares and starts a lecture download off the UI thread, in a fixed order. It loads the
 * PrgDetail, resolves the download's department and size, and rebuilds the params with that
 * department. It then commits bit data, loads the learning object, fills and saves the detail and
 * its search keywords, and fetches the thumbnail. Last, it hands off to
 * PlaybackHelper.startLectureDownload. A failure in resolving, committing or loading ends the
 * thread after posting a runnable that closes the progress dialog and informs the user; a
 * thumbnail failure is only logged.
 */
package com.dorvora.android.acmobileandroidzebra.fragment;

import androidx.core.util.Pair;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.enumtype.VideoSourceProtocol;
import com.dorvora.android.acmobileandroidzebra.item.LearningObj;
import com.dorvora.android.acmobileandroidzebra.item.LearningParams;
import com.dorvora.android.acmobileandroidzebra.item.PrgDetail;
import com.dorvora.android.acmobileandroidzebra.util.AppLog;
import com.dorvora.android.acmobileandroidzebra.util.BitDataSync;
import com.dorvora.android.acmobileandroidzebra.util.DownloadManager2;
import com.dorvora.android.acmobileandroidzebra.util.PlaybackHelper;
import com.dorvora.android.acmobileandroidzebra.util.SearchKeywordSaver;

import learning.LearningObjLoader;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

class DownloadThread extends Thread {

  final DownloadClickListener listener;

  DownloadThread(DownloadClickListener listener) {
    this.listener = listener;
  }

  @Override
  public void run() {

    // ファイル設定のロード。
    DownloadClickListener.setDetail(listener, PlaybackHelper.loadPrgDetail(listener.activity, DownloadClickListener.getProgressDialog(listener), DownloadClickListener.getHandler(listener), listener.params, VideoSourceProtocol.STORAGE, "AirCampus"));

    // A null detail ends the thread without posting anything from here; loadPrgDetail was already
    // given the progress dialog and Handler.
    if (DownloadClickListener.getDetail(listener) == null) {
      return;

    } else {

      // DownloadManager2 からデータを受け取る。
      // ダウンロード前のメタデータ解決
      Pair ret = null;
      try {
        // The returned pair is read as a department String (first) and a size Double (second). The
        // size is kept for startLectureDownload at the end.
        ret = DownloadManager2.resolveDownloadUrl(listener.activity, DownloadClickListener.getDetail(listener));
      } catch (IOException e) {
        // The return is needed because ret stays null after this exception and is read just below.
        DownloadClickListener.getHandler(listener).post(new DownloadFailedRunnable(this));
        return;
      }
      String department = (String) ret.first;
      double size = (Double) ret.second;

      // ビルダーでパラメータを再構築
      LearningParams params = new LearningParams.LearningParamsBuilder(listener.params).
              setDepartment(department).
              build();

      // The commit uses the rebuilt params carrying the resolved department, not listener.params.
      try {

        BitDataSync.commitBitData(listener.activity, params,
                                  DownloadClickListener.getDetail(listener));

      } catch (IOException e) {
        AppLog.errorThrowable(e.getMessage(), e);
        DownloadClickListener.getHandler(listener).post(
            new DownloadErrorRunnable(this));
        return;
      }

      // Default message if the learning object cannot be loaded. Only an IOException from load
      // switches it to server_connection_failed; parser and SAX errors keep download_failed.
      String errorMessage =
          listener.activity.getString(R.string.download_failed);

      LearningObj dto = null;
      try {
        dto = LearningObjLoader.load(params);
      } catch (ParserConfigurationException e) {
        AppLog.errorThrowable(e.getMessage(), e);
      } catch (SAXException e) {
        AppLog.errorThrowable(e.getMessage(), e);
      } catch (IOException e) {
        AppLog.errorThrowable(e.getMessage(), e);
        errorMessage = listener.activity.getString(R.string.server_connection_failed);
      }

      // Null either after a caught exception or when load itself returns null; both show the
      // message chosen above.
      if (dto == null) {

        DownloadClickListener.getHandler(listener).post(
            new DownloadMessageRunnable(this, errorMessage));
        return;
      }

      // The filled detail replaces the stored one, so the save, keyword, thumbnail and id steps
      // below all use it.
      DownloadClickListener.setDetail(listener, PlaybackHelper.fillPrgDetail(DownloadClickListener.getDetail(listener), dto));

      PrgDetail.saveDetailQuietly(DownloadClickListener.getDetail(listener), params.getFullName(), listener.activity);

      SearchKeywordSaver.saveSearchKeywords(DownloadClickListener.getDetail(listener), params, listener.activity);

      // サムネイルをダウンロード
      try {
        // A failed thumbnail download is only logged and the lecture download still starts.
        DownloadManager2.downloadThumbnail(DownloadClickListener.getDetail(listener), listener.activity);
      } catch (IOException e) {
        AppLog.errorThrowable(e.getMessage(), e);
      }

      // For example, remark "r1", course name "c2" and an empty grade give "r1,c2".
      String daresoreId = LearningFragment.joinDetailIds(DownloadClickListener.getDetail(listener));

      // The progress dialog is not dismissed here; it and the Handler go to startLectureDownload
      // along with the size resolved earlier.
      PlaybackHelper.startLectureDownload(listener.activity, params, DownloadClickListener.getProgressDialog(listener), size, dto.getObjectType(), daresoreId, DownloadClickListener.getHandler(listener), null, "", false);
    }
  }
}
