/*
 * Callback handed to LessonLauncher for a lesson tap; proceed opens the lesson fragment for the
 * listener's lesson, titled with its name, using the adapter's context.
 */
package app.assessment;

import app.res.LessonLauncher;
import app.res.Navigator;

class LessonLaunchCallback implements LessonLauncher.LaunchCallback {

  final LessonClickListener clickListener;

  LessonLaunchCallback(LessonClickListener clickListener) {
    this.clickListener = clickListener;
  }


  @Override
  public void proceed() {
    Navigator.navigate(clickListener.adapter.context, Navigator.Destination.FRAGMENT_LESSON, clickListener.lesson, null, null, false, 0, clickListener.lesson.name);
  }

}
