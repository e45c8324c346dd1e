/*
 * Finds a spot for a new signature box that does not overlap boxes already signed on the page. On
 * a collision it builds one shifted copy of the box per signed box, keeps the copies that overlap
 * nothing and lie inside a page, and returns the copy the direction comparator ranks first. With
 * FIX, with no collision, or with no usable copy, the requested box is returned unchanged.
 */
package com.renmetia.cryptotoken.sign.pades.visible.builder;

import com.renmetia.cryptotoken.sign.pades.params.PadesAutoPosition;
import com.renmetia.cryptotoken.sign.pades.params.PadesSignaturePosition;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PdfFreeSignPositionCalculator {
	private static final Logger log = LogManager.getLogger(PdfFreeSignPositionCalculator.class);

	public PadesSignaturePosition getAutoPositionOfNextSignature(final PadesSignaturePosition toBeProcess,
			final List<PadesSignaturePosition> signedPositions, final PadesAutoPosition autoPosition) {
		// FIX skips every check, even when the box overlaps an existing signature.
		if (autoPosition == PadesAutoPosition.FIX) {
			return toBeProcess;
		}
		final List<PadesSignaturePosition> collisions = this.checkCollisions(toBeProcess, signedPositions);
		if (collisions.isEmpty()) {
			return toBeProcess;
		}
		final List<PadesSignaturePosition> candidates = new ArrayList<PadesSignaturePosition>();
		// Each signed box yields at most one candidate: the requested box pushed flush against
		// that box's far edge in the chosen direction, keeping its other coordinate and its size.
		for (final PadesSignaturePosition pos : signedPositions) {
			final PadesSignaturePosition newPos = this.move(toBeProcess, pos, autoPosition);
			if (newPos != null) {
				if (this.checkCollisions(newPos, signedPositions).isEmpty() && newPos.isInsideAPage()) {
					candidates.add(newPos);
				}
			}
		}
		// When no copy qualifies, control falls through to return the original box, which still
		// overlaps.
		if (!candidates.isEmpty()) {
			if (candidates.size() == 1) {
				return candidates.get(0);
			}
			candidates.sort(this.bestPositionComparator(autoPosition));
			return candidates.get(0);
		}
		return toBeProcess;
	}

	/**
	 * For BELOW, pos1 sorts after pos2 when pos1's bottom edge reaches pos2's top, so higher
	 * candidates come first; the other directions compare the matching edges the same way.
	 */
	private Comparator<? super PadesSignaturePosition> bestPositionComparator(PadesAutoPosition autoPosition) {
		Comparator<PadesSignaturePosition> c = (PadesSignaturePosition pos1, PadesSignaturePosition pos2) -> {
			switch (autoPosition) {
			case BELOW:
				return (pos1.getY() + pos1.getHeight()) >= pos2.getY() ? 1 : -1;
			case ABOVE:
				return (pos1.getY() - pos2.getHeight()) <= pos2.getY() ? 1 : -1;
			case RIGHTSIDE:
				return (pos1.getX() + pos1.getWidth()) >= pos2.getX() ? 1 : -1;
			case LEFTSIDE:
				return (pos1.getX() - pos2.getWidth()) <= pos2.getX() ? 1 : -1;
			default:
				return 0;
			}
		};
		return c;
	}

	private PadesSignaturePosition move(final PadesSignaturePosition toBeProcess, final PadesSignaturePosition pos,
			final PadesAutoPosition autoPosition) {
		switch (autoPosition) {
		// Example with y from the page top: a signed box at y=10, h=5 and a requested y=12 gives
		// 15 >= 12, so the copy moves to y=15; with a requested y=20 no candidate is made.
		case BELOW:
			if ((pos.getY() + pos.getHeight()) >= toBeProcess.getY()) {
				return new PadesSignaturePosition(toBeProcess.getX(), (pos.getY() + pos.getHeight()),
						toBeProcess.getWidth(), toBeProcess.getHeight());
			}
			return null;
		case ABOVE:
			if ((pos.getY() - toBeProcess.getHeight()) <= toBeProcess.getY()) {
				return new PadesSignaturePosition(toBeProcess.getX(), (pos.getY() - toBeProcess.getHeight()),
						toBeProcess.getWidth(), toBeProcess.getHeight());
			}
			return null;
		case RIGHTSIDE:
			if ((pos.getX() + pos.getWidth()) >= toBeProcess.getX()) {
				return new PadesSignaturePosition((pos.getX() + pos.getWidth()), toBeProcess.getY(),
						toBeProcess.getWidth(), toBeProcess.getHeight());
			}
			return null;
		case LEFTSIDE:
			if ((pos.getX() - toBeProcess.getWidth()) <= toBeProcess.getX()) {
				return new PadesSignaturePosition((pos.getX() - toBeProcess.getWidth()), toBeProcess.getY(),
						toBeProcess.getWidth(), toBeProcess.getHeight());
			}
			return null;
		default:
			return toBeProcess;
		}
	}

	/**
	 * Returns each signed box that hasCollisionWith reports as overlapping the given box, logging
	 * every box's geometry at debug level; an empty list means the spot is free.
	 */
	private List<PadesSignaturePosition> checkCollisions(final PadesSignaturePosition toBeProcess,
			final List<PadesSignaturePosition> signedPositions) {
		final List<PadesSignaturePosition> collisions = new LinkedList<PadesSignaturePosition>();
		for (final PadesSignaturePosition pos : signedPositions) {
			log.debug("\n[[[[[[[[[[pos]]]]]]]]] => \n x: " + pos.getX() + "\n y: " + pos.getY() + "\n w: "
					+ pos.getWidth() + "\n h: " + pos.getHeight());
			if (pos.hasCollisionWith(toBeProcess)) {
				collisions.add(pos);
			}
		}
		return collisions;
	}

}
