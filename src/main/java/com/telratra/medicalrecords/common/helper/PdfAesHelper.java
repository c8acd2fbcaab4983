/*
 * Static helpers over PdfModelDbHelper for PdfModel rows, each row found by the signed-in
 * account's flag together with the file name. Every method takes its Context from MyApplication.
 * select yields the row's jiaMi value, update rewrites it and deleteByFileName drops the row. The
 * cursor helpers turn query rows into PdfModel lists.
 */
package com.telratra.medicalrecords.common.helper;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.telratra.medicalrecords.db.PdfModelDbHelper;
import com.telratra.medicalrecords.entities.PdfModel;
import com.telratra.medicalrecords.ui.MyApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * pdf 加密框架
 */
public class PdfAesHelper {

    public static void insert(PdfModel pdf) {
        Context context = MyApplication.getM_Context();
        PdfModelDbHelper.insert(context, pdf);
    }

    /**
     * 删除数据库信息
     *
     * @param filename    文件名
     * @param currentFlag 当前登录账号的flag
     */
    public static void deleteByFileName(String filename, String currentFlag) {
        Context context = MyApplication.getM_Context();
        // sqlEscapeString wraps each value in single quotes and doubles any quote inside it, so a
        // name such as O'Brien.pdf stays a single string literal.
        String exec = "delete from PdfModel WHERE userFlag=" + DatabaseUtils.sqlEscapeString(currentFlag)
                + " and fileName=" + DatabaseUtils.sqlEscapeString(filename);
        PdfModelDbHelper.execNonQuery(context, exec);
    }

    public static void update(String filename, String currentFlag) {
        PdfModel pdfModel = new PdfModel(filename, "1", currentFlag);
        Context context = MyApplication.getM_Context();
        // The id comes from the row matched by account flag and file name, as in select. The
        // rewritten model carries jiaMi "1" and the current account flag.
        pdfModel.id = PdfModelDbHelper.selecte(context, "userFlag=" + DatabaseUtils.sqlEscapeString(currentFlag)
                + " and filename=" + DatabaseUtils.sqlEscapeString(filename), null, false).id;
        PdfModelDbHelper.update(context, pdfModel, "jiaMi");
    }

    /**
     * 查询是否有该医历
     *
     * @param filename    文件名字
     * @param currentFlag 当前登录账号的flag
     * @return 如果该表存在则返回他的jiami值，否则返回空字符串
     */
    public static String select(String filename, String currentFlag) {
        Context context = MyApplication.getM_Context();
        // Same escaped account-and-name clause as deleteByFileName, so select and delete match the
        // same row.
        String whereClause = "userFlag=" + DatabaseUtils.sqlEscapeString(currentFlag)
                + " and fileName=" + DatabaseUtils.sqlEscapeString(filename);
        PdfModel pdf = PdfModelDbHelper.selecte(context, whereClause, null, false);
        if (pdf != null)
            return pdf.getJiaMi();
        else
            return "";
    }

    /**
     * The cursor must already sit on a row. Column 1 becomes the file name and column 2 the jiaMi
     * value; other fields keep their defaults.
     */
    protected static PdfModel cursorToData(Cursor c) {
        PdfModel pdf = new PdfModel();

        pdf.setFileName(c.getString(1));
        pdf.setJiaMi(c.getString(2));
        return pdf;
    }

    /**
     * Accepts null, so it can be called even when a query gave no cursor.
     */
    protected static void closeCursor(Cursor c) {
        if (c != null)
            c.close();
    }

    /**
     * Walks from the first row until past the last. On an empty cursor isAfterLast is already true
     * after moveToFirst, and a null cursor is skipped; both give an empty list. The cursor is left
     * open for closeCursor.
     */
    protected static List<PdfModel> manageCursor(Cursor c) {
        List<PdfModel> dataList = new ArrayList<>();
        if (c != null) {
            c.moveToFirst();
            while (!c.isAfterLast()) {
                PdfModel pdf = cursorToData(c);
                dataList.add(pdf);
                c.moveToNext();
            }
        }
        return dataList;
    }

}
