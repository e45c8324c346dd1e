/*
 * Loads images from the images/ resource folder and keeps them in a shared, size-bounded cache of
 * name/image pairs guarded by the instance lock. get() creates one instance whose constructor
 * starts a daemon thread running run(). That thread drains waitList, loads each named image and
 * appends it to the cache. getImage serves cached entries first and otherwise loads synchronously,
 * caching only names that onlyInCache allows.
 */
package com.renmetia.cryptotoken.ui.image;

import com.renmetia.cryptotoken.config.Confis;
import com.renmetia.cryptotoken.log.Logger;

import java.awt.Component;
import java.awt.Image;
import java.awt.MediaTracker;
import java.net.URL;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.TreeSet;

public class ControlImages extends Component implements Runnable
{
	private static final Logger log = Logger.getLogger(ControlImages.class);
	/**
	 * Field initializers run before the constructor body, so the default image is loaded before
	 * the background thread starts.
	 */
	Image defImg = loadImage("icon_anf.png", this);
	String waitDir = "teclado/";
	LinkedList<String> waitList = new LinkedList<String>();

	public static volatile boolean end = false;

	static final int MAX = 500;
	private static String[] names = new String[0];

	/**
	 * Empty means every name may be loaded and cached; when it is non-empty, getImage loads and
	 * caches only the listed names.
	 */
	TreeSet<String> onlyInCache = new TreeSet<String>();

	static class Pair
	{
		String name;
		Image img = null;

		public Pair(String name, Image img)
		{
			this.name = name;
			this.img = img;
		}

		@Override
		public String toString()
		{
			return name;
		}
	}

	/**
	 * Searched linearly by name. The oldest pair is dropped when the size exceeds MAX before a new
	 * one is added, so the list holds at most MAX + 1 (501) pairs.
	 */
	public LinkedList<Pair> cache = new LinkedList<Pair>();
	private static ControlImages instance;

	private ControlImages()
	{
		Thread thread = new Thread(this, "ANFCT Images");
		thread.setDaemon(true);
		thread.start();

		for (String name : names)
		{
			cache.add(new Pair(name, getImage(name, this)));
		}
	}

	public static ControlImages get()
	{
		// Created lazily on the first call and then reused.
		if (instance == null)
		{
			instance = new ControlImages();
		}

		return instance;
	}

	public Image getImage(String name, Component cmp)
	{
		Image img = null, cachedImg = getCachedImage(name);

		if (null != (img = cachedImg))
		{
			return img;
		}

		// The filter is read under the lock but loading runs outside it, so a slow load does not
		// hold the lock. The second check under the lock avoids a duplicate entry if another
		// thread cached the name meanwhile. A name rejected by the filter returns null.
		boolean b = false;
		synchronized (this)
		{
			b = onlyInCache.isEmpty() || onlyInCache.contains(name);
		}

		if (b)
			img = loadImage(name, this);

		synchronized (this)
		{
			b = onlyInCache.isEmpty() || onlyInCache.contains(name);
			if (b)
			{
				if (getCachedImage(name) == null)
				{
					if (cache.size() > MAX)
					{
						cache.removeFirst();
					}

					cache.addLast(new Pair(name, img));
				}
			}
		}

		return img;
	}

	public Image getCachedImage(String name)
	{

		Image img;
		if (null != cache)
			synchronized (this)
			{
				// Returns the image of the first pair whose name is equal, or null when no pair
				// matches.
				for (Pair p : cache)
				{
					if (p.name.equals(name))
					{
						img = p.img;

						return img;
					}
				}
			}
		return null;
	}

	public Image loadImage(String name, Component cmp)
	{
		URL fileLoc = Thread.currentThread().getContextClassLoader().getResource("images/" + name);
		Image img = cmp.getToolkit().createImage(fileLoc);
		// MediaTracker.waitForID blocks until the image finishes loading. A load error is only
		// logged with localized message 250, and the image is still returned.
		MediaTracker tracker = new MediaTracker(cmp);
		tracker.addImage(img, 0);
		try
		{
			tracker.waitForID(0);
			if (tracker.isErrorAny())
				log.info(Confis.get().getString("250") + name);
		} catch (Exception ex)
		{
			log.error(ex);
		}

		return img;
	}

	@Override
	public void run()
	{
		while (!end)
		{
			if (end)
				break;
			// Besides the end flag, the loop also stops once the thread group has two or fewer
			// active threads.
			if (Thread.activeCount() <= 2)
				break;

			while (!waitList.isEmpty())
			{

				String src = null;
				synchronized (this)
				{
					src = waitList.removeFirst();
				}

				log.info(Confis.get().getString("251") + src);

				Image img = loadImage(src, this);
				synchronized (this)
				{
					if (cache.size() > MAX)
					{
						cache.removeFirst();
					}

					cache.addLast(new Pair(src, img));
				}
			}

			try
			{
				// Polls for newly queued names every 10 ms.
				Thread.sleep(10);
			} catch (InterruptedException e)
			{
				log.error(e);
			}
		}
	}

	public Image getDefImg()
	{
		return defImg;
	}

	public void clearCache()
	{
		synchronized (this)
		{
			cache.clear();
		}

	}

	public void clearOnlyInCache()
	{
		synchronized (this)
		{
			onlyInCache.clear();
		}
	}
}
