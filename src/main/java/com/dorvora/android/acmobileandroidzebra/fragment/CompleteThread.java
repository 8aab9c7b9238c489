/*
 * Worker thread that fetches the completion result off the UI thread. It hands one outcome back
 * through the listener's Handler: a success, fail or error runnable, chosen from the result's
 * title.
 */
package com.dorvora.android.acmobileandroidzebra.fragment;

import com.dorvora.android.acmobileandroidzebra.item.RemoteInfoLoader;
import com.dorvora.android.acmobileandroidzebra.item.TextInfo;
import com.dorvora.android.acmobileandroidzebra.util.AppLog;

import app.auth.LearningStatusClient;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class CompleteThread extends Thread {

  final CompleteClickListener listener;

  CompleteThread(CompleteClickListener listener) {
    this.listener = listener;
  }

  @Override
  public void run() {

    TextInfo info = null;
    try {

      // An empty section selects RemoteInfoLoader; any other section asks LearningStatusClient for
      // the learning result.
      if (listener.params.getSection().equals("")) {
        info = RemoteInfoLoader.fetchInfo(listener.params);
      } else {
        info = LearningStatusClient.fetchLearningResult(listener.params);
      }

    } catch (IOException e) {
      // Each caught exception is only logged, so info stays null and the error runnable below is
      // posted.
      AppLog.errorThrowable(e.getMessage(), e);
    } catch (ParserConfigurationException e) {
      AppLog.errorThrowable(e.getMessage(), e);
    } catch (SAXException e) {
      AppLog.errorThrowable(e.getMessage(), e);
    }

    if (info == null) {
      // 取得失敗
      listener.getHandler(listener).post(
          new CompleteErrorRunnable(this)
      );
      return;
    }

    // サーバーで完了ボタンを押した
    if ("success".equals(info.getTitle())) {
      listener.getHandler(listener).post(
          new CompleteSuccessRunnable(this)
      );
    }

    // サーバーが失敗した
    if ("fail".equals(info.getTitle())) {
      listener.getHandler(listener).post(
          new CompleteFailRunnable(this)
      );
    } else if (!"success".equals(info.getTitle())) {
      // Reached for any title other than "fail" or "success", for example "" or "done". With the
      // branches above, each non-null result posts exactly one runnable; "success" is excluded
      // here so it does not also get an error.
      listener.getHandler(listener).post(
          new CompleteErrorRunnable(this)
      );
    }
  }
}
