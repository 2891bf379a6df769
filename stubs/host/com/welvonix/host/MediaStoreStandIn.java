/*
 * Keeps the gallery as a list of records backed by JPEG files in a temporary folder made in
 * onCreate; every method finds a row by the numeric id ending its URI, and a query on a URI
 * without such an id returns all rows.
 */
package com.welvonix.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;
import org.robolectric.Robolectric;

/**
 * Stand-in for the system's media store (authority "media"), which Robolectric does not have. It
 * holds the pictures of a phone's gallery as real JPEG files in a temporary folder, answers the
 * image queries the picker makes (id, bucket, size, date added; newest first), opens the files for
 * reading, and takes new pictures (insert, then write), as the camera flow saves them. The host
 * (a test or the start command) installs it and puts pictures in it.
 */
public class MediaStoreStandIn extends ContentProvider {
  private static final class Image {
    long id;
    String bucketId;
    String bucketName;
    String displayName;
    long dateAdded;
    File file;
  }

  private final List<Image> images = new ArrayList<>();
  private File folder;
  private long nextId = 1;

  /** Registers a new, empty media store for the running app. */
  public static MediaStoreStandIn install() {
    return Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
  }

  @Override
  public boolean onCreate() {
    try {
      folder = java.nio.file.Files.createTempDirectory("media").toFile();
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
    return true;
  }

  /** Puts a width×height JPEG of one colour into an album, as a camera or download would. */
  public synchronized Uri addPicture(String album, int rgb, int width, int height) {
    Image image = newImage(album, "IMG_" + nextId + ".jpg");
    BufferedImage picture = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    java.awt.Graphics2D g = picture.createGraphics();
    g.setColor(new Color(rgb));
    g.fillRect(0, 0, width, height);
    g.dispose();
    try {
      ImageIO.write(picture, "jpg", image.file);
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
    return uriOf(image);
  }

  /** Puts an encoded picture (e.g. a photo of a QR code) into an album. */
  public synchronized Uri addPicture(String album, byte[] encoded) {
    Image image = newImage(album, "IMG_" + nextId + ".jpg");
    try {
      java.nio.file.Files.write(image.file.toPath(), encoded);
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
    return uriOf(image);
  }

  private Image newImage(String album, String displayName) {
    Image image = new Image();
    image.id = nextId++;
    image.bucketName = album;
    image.bucketId = album == null ? null : Integer.toString(album.hashCode());
    image.displayName = displayName;
    // Unlike the real store's plain seconds, the id is added so pictures made in one second still
    // sort apart: ids 1 and 2 added at second 1000 get 1001 and 1002.
    image.dateAdded = System.currentTimeMillis() / 1000 + image.id;
    image.file = new File(folder, image.id + ".jpg");
    images.add(image);
    return image;
  }

  private static Uri uriOf(Image image) {
    return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image.id);
  }

  private Image find(Uri uri) {
    long id;
    try {
      id = ContentUris.parseId(uri);
    } catch (RuntimeException e) {
      return null;
    }
    for (Image image : images) {
      if (image.id == id) {
        return image;
      }
    }
    return null;
  }

  @Override
  public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
      String sortOrder) {
    String[] columns = projection != null ? projection : new String[] {
        MediaStore.Images.Media._ID, MediaStore.Images.Media.BUCKET_ID,
        MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.SIZE,
        MediaStore.Images.Media.DATE_ADDED, MediaStore.Images.Media.DISPLAY_NAME};
    List<Image> rows = new ArrayList<>();
    Image single = find(uri);
    if (single != null) {
      rows.add(single);
    } else {
      rows.addAll(images);
    }
    // Unlike MediaStore, selection is ignored and rows always sort by date added, newest first if
    // the order text contains DESC, whatever column it names.
    boolean newestFirst = sortOrder != null && sortOrder.toUpperCase().contains("DESC");
    rows.sort((a, b) -> newestFirst ? Long.compare(b.dateAdded, a.dateAdded) : Long.compare(a.dateAdded, b.dateAdded));
    MatrixCursor cursor = new MatrixCursor(columns);
    for (Image image : rows) {
      Object[] row = new Object[columns.length];
      for (int i = 0; i < columns.length; i++) {
        row[i] = value(image, columns[i]);
      }
      cursor.addRow(row);
    }
    return cursor;
  }

  private static Object value(Image image, String column) {
    switch (column) {
      case MediaStore.Images.Media._ID: return image.id;
      case MediaStore.Images.Media.BUCKET_ID: return image.bucketId;
      case MediaStore.Images.Media.BUCKET_DISPLAY_NAME: return image.bucketName;
      case MediaStore.Images.Media.SIZE: return image.file.length();
      case MediaStore.Images.Media.DATE_ADDED: return image.dateAdded;
      case MediaStore.Images.Media.DISPLAY_NAME: return image.displayName;
      case MediaStore.Images.Media.MIME_TYPE: return "image/jpeg";
      default: return null;
    }
  }

  @Override
  public String getType(Uri uri) {
    return find(uri) != null ? "image/jpeg" : null;
  }

  @Override
  public synchronized Uri insert(Uri uri, ContentValues values) {
    String name = values == null ? null : values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
    String album = values == null ? null : values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH);
    Image image = newImage(album == null ? "Pictures" : album.replace("/", ""), name);
    return uriOf(image);
  }

  @Override
  public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    // Unlike the real store, values are ignored and nothing changes.
    return find(uri) != null ? 1 : 0;
  }

  @Override
  public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
    Image image = find(uri);
    if (image == null) {
      return 0;
    }
    images.remove(image);
    image.file.delete();
    return 1;
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    Image image;
    synchronized (this) {
      image = find(uri);
    }
    if (image == null) {
      throw new FileNotFoundException(uri.toString());
    }
    return ParcelFileDescriptor.open(image.file, ParcelFileDescriptor.parseMode(mode));
  }
}
