// Stand-in for the Baidu Frontia SDK's com.baidu.frontia.FrontiaApplication (the SDK can't be had): the
// Application class the SDK's services start from; the push stand-in needs nothing from it.
package com.baidu.frontia;

import android.app.Application;

public class FrontiaApplication extends Application {
}
