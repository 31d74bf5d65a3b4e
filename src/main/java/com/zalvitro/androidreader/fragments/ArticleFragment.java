package com.zalvitro.androidreader.fragments;

/**
 * The article view: articles and the PDF viewer open here over the main viewer.
 */
public class ArticleFragment extends ViewerFragment {
}
