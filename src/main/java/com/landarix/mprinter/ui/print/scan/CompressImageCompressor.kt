/*
 * Adapts Luban compression to an RxJava Function, so a list of image paths becomes the compressed
 * files through one blocking call.
 */
package com.landarix.mprinter.ui.print.scan

import android.support.v4.app.FragmentActivity

import io.reactivex.functions.Function

import java.io.File

import top.zibin.luban.Luban

class CompressImageCompressor(private val activity: FragmentActivity) : Function<ArrayList<String>, List<File>> {
    override fun apply(it: ArrayList<String>): List<File> {
        return Luban.with(activity).load(it).get()
    }
}
