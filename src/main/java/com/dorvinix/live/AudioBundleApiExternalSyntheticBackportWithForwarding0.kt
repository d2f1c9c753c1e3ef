package com.dorvinix.live
