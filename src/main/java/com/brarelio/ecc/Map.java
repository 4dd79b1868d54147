package com.brarelio.ecc;

import android.app.Activity;

public class Map extends Activity {
}
