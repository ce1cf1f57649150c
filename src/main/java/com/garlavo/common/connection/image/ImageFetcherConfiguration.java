package com.garlavo.common.connection.image;

import android.content.Context;

import java.util.Random;

/**
 * Settings of one ImageFetcher. Images are cached on disc per version, so a new version makes
 * the old images unreachable; discCacheCount older versions are kept, the rest deleted.
 */
public final class ImageFetcherConfiguration {
   final Context context;
   final boolean specifiedDirectory;
   final int version;
   final int discCacheCount;
   final int stubImage;
   final int errorImage;
   final String discCacheDirectory;

   private ImageFetcherConfiguration(Builder builder) {
      context = builder.mContext;
      specifiedDirectory = builder.mSpecifiedDirectory;
      version = builder.mVersion;
      discCacheCount = builder.mDiscCacheCount;
      stubImage = builder.mStubImage;
      errorImage = builder.mErrorImage;
      discCacheDirectory = builder.mDiscCacheDirectory;
   }

   public static class Builder {
      private final Context mContext;
      private final boolean mSpecifiedDirectory;
      private int mVersion;
      private int mDiscCacheCount;
      private int mStubImage;
      private int mErrorImage;
      private String mDiscCacheDirectory;

      /**
       * @param specifiedDirectory true puts the disc cache directory at the root of external
       *                           storage (StorageUtil.getSpecifiedCacheDirectory), false in the
       *                           app's cache (StorageUtil.getIndividualCacheDirectory)
       */
      public Builder(Context context, boolean specifiedDirectory) {
         mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
         mSpecifiedDirectory = specifiedDirectory;
      }

      /**
       * No disc cache directory means a memory cache only.
       */
      public Builder reset() {
         mVersion = 0;
         mDiscCacheCount = 0;
         mStubImage = 0;
         mErrorImage = 0;
         mDiscCacheDirectory = null;
         return this;
      }

      public Builder setVersion(int version) {
         mVersion = version;
         return this;
      }

      /**
       * A fresh version for each launch, so images cached by earlier launches are never reused.
       */
      public Builder setVersionRandomly() {
         mVersion = new Random().nextInt(Integer.MAX_VALUE);
         return this;
      }

      public Builder setDiscCacheCount(int count) {
         mDiscCacheCount = count;
         return this;
      }

      public Builder setStubImage(int resId) {
         mStubImage = resId;
         return this;
      }

      public Builder setErrorImage(int resId) {
         mErrorImage = resId;
         return this;
      }

      public Builder setDiscCacheDirectory(String directory) {
         mDiscCacheDirectory = directory;
         return this;
      }

      public ImageFetcherConfiguration build() {
         return new ImageFetcherConfiguration(this);
      }
   }
}
