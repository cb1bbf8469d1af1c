package com.eltetro.gjwqttq

import androidx.appcompat.app.AppCompatActivity

// the app's own screen, which BaseSplash starts once goNext() is called
class MainActivity : AppCompatActivity()
