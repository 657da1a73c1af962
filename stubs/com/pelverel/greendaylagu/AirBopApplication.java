// Stand-in (stubs/): the push service's application base, a plain Application. No push service is
// part of this build.
package com.pelverel.greendaylagu;

import android.app.Application;

public class AirBopApplication
    extends Application
{
}
