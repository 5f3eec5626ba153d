// Stand-in for Flutter's io.flutter.app.FlutterApplication: the application class that the
// Flutter engine starts from. The engine is not part of this project, so it starts nothing.
package io.flutter.app;

import android.app.Application;

public class FlutterApplication extends Application {
}
