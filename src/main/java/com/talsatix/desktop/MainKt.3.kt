package com.talsatix.desktop
