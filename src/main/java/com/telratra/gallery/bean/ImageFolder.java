/*
 * Plain data holder for one image folder. Whatever scans the images fills it through setters, the
 * folder list reads it, and ListImageDirPopupWindow toggles its mark.
 */
package com.telratra.gallery.bean;

/**
 * 一个图片文件夹：路径、显示名、图片数量、第一张图片（作封面）以及是否为当前选中的文件夹
 */
public class ImageFolder
{
    /**
     * 文件夹路径，"/" 表示“所有图片”
     */
    private String dir;
    private String name;
    private int count;
    /**
     * Path handed to ImageLoader for the row's cover thumbnail.
     */
    private String firstImagePath;
    /**
     * 在文件夹列表中打勾的那一项
     */
    private boolean mark;

    public String getDir()
    {
        return dir;
    }

    public void setDir(String dir)
    {
        this.dir = dir;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public int getCount()
    {
        return count;
    }

    public void setCount(int count)
    {
        this.count = count;
    }

    public String getFirstImagePath()
    {
        return firstImagePath;
    }

    public void setFirstImagePath(String firstImagePath)
    {
        this.firstImagePath = firstImagePath;
    }

    public boolean isMark()
    {
        return mark;
    }

    public void setMark(boolean mark)
    {
        this.mark = mark;
    }
}
