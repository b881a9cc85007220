/*
 * Handles a tap on a lesson card. A locked row opens the upgrade screen; otherwise the tap goes to
 * LessonLauncher with a callback that opens the lesson.
 */
package app.assessment;

import android.view.View;

import app.res.AppLog;
import app.res.LessonLauncher;
import app.res.Navigator;

import app.model.Lesson;

class LessonClickListener implements View.OnClickListener {

  final UnitListAdapter2 adapter;
  final boolean closed;
  final Lesson lesson;

  LessonClickListener(UnitListAdapter2 adapter, boolean closed, Lesson lesson) {
    this.adapter = adapter;

    this.closed = closed;
    this.lesson = lesson;
  }

  @Override
  public void onClick(View view) {
    AppLog.info("start lesson");

    // closed is fixed when the row is bound, so the check does not rerun the premium test.
    if (closed) {
      Navigator.showUpgrade(adapter.context);
    } else {
      LessonLauncher.launch(adapter.context, new LessonLaunchCallback(this));
    }
  }

}
