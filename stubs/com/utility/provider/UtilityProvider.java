// Stand-in for the maker's provider library (com.utility.provider): keeps the application context
// from app start and serves the app's assets to the system (e.g. notification sounds).
package com.utility.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.IOException;

public class UtilityProvider extends ContentProvider {
  static final String AUTHORITY_SUFFIX = ".utility.assets";
  static Context sContext;

  @Override
  public boolean onCreate() {
    sContext = getContext().getApplicationContext();
    return true;
  }

  @Override
  public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
    try {
      return getContext().getAssets().openFd(uri.getPath().substring(1));
    } catch (IOException e) {
      throw new FileNotFoundException(uri.toString());
    }
  }

  @Override
  public String getType(Uri uri) {
    return null;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    return null;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    return null;
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    return 0;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    return 0;
  }
}
