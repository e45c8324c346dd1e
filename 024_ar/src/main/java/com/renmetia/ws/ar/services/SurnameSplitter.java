/*
 * Splits a full surname into a first and a second surname. Each token is classed as a plain word
 * or a separator (a listed particle, or anything under three characters). The resulting shape is
 * compared with fixed patterns in order, and the first match decides where the split falls. Both
 * parts go out through the two consumers, and the matched pattern is returned, or null if none
 * fits.
 */
package com.renmetia.ws.ar.services;

import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class SurnameSplitter {
	
	/**
	 * Particles are matched in uppercase with spaces around them. The multiword ones come before "
	 * DE ", so " DE LA " is joined whole before " DE " could take it.
	 */
	private String[] separators = {" DE LA ", " DE LAS ", " DE LO ", " DE LOS ", " DEL ", " DE ", 
			          				" LA ", " LAS ", " LO ", " LOS ", " I ", " Y "};

	/**
	 * <W> is a word, <S> a separator and <-> the split point; order matters because the first
	 * match wins.
	 */
	private String[] rules = new String[] {
			"<S> <W> <-> <S> <W>", 
			"<W> <-> <S> <W>", 
			"<W> <-> <W> <S> <W>", 
			"<S> <W> <-> <W>",
			"<W> <S> <W> <-> <W>",
			"<W> <S> <W> <-> <S> <W>",
			"<S> <W> <-> <W> <S> <W>",
			"<W> <-> <S> <S> <W>",
			"<S> <S> <W> <-> <W>",
			"<W> <-> <W>"
	};

	public String splitSurname(String surname, Consumer<String> lastName1, Consumer<String> lastName2) {
		for (String rule: rules) {
			if (match(rule, surname, lastName1, lastName2)) {
				return rule;
			}
		}
		return null;
	}
	
	private boolean match(String rule, String surname, Consumer<String> lastName1, Consumer<String> lastName2) {
		String transform = replaceSeparators(" " + surname + " ");
		String[] split = transform.split(" ");
		String result = "";
		for (String word: split) {
			if (!word.isEmpty()) {
				if (isSeparator(word)) {
					word = "<S>";
				} else {
					word = "<W>";
				}
				result += word + " ";
			}
		}

		// For "GARCIA DE LA TORRE" the shape is <W> <S> <W>, which matches "<W> <-> <S> <W>" and
		// gives GARCIA and DE LA TORRE.
		if (result.trim().equals(rule.replace(" <->", ""))) {
			String[] wordsAll = transform.split(" ");
			List<String> list = Stream.of(wordsAll)
				.filter(w -> !w.isEmpty())
				.collect(Collectors.toList());

			String[] words = new String[list.size()];
			list.toArray(words);
			
			String[] tokens = rule.split(" ");
			
			// The <-> marker has no word, so a match needs one word per remaining token.
			if (words.length == tokens.length-1) { 
				StringBuilder value1 = new StringBuilder();
				int word = 0;
				int token = 0;
				for (token = 0; token < tokens.length; token++) { 
					String type = tokens[token];
					if (type.equals("<W>")) {
						value1.append(words[word++] + " ");
					} else if (type.equals("<S>")) {
						if (isSeparator(words[word])) {
							value1.append(words[word].replace("_", " ") + " ");
						}
						word++;
					} else if (type.equals("<->")) {
						// Steps past the marker so the second loop starts on the first token of
						// the second surname.
						token++;
						break;
					} 
				}
				
				lastName1.accept(value1.toString().trim());
				value1 = new StringBuilder();
				
				for (; token < tokens.length; token++) { 
					String type = tokens[token];
					if (type.equals("<W>")) {
						value1.append(words[word++] + " ");
					} else if (type.equals("<S>")) {
						if (isSeparator(words[word])) {
							value1.append(words[word].replace("_", " ") + " ");
						}
						word++;
					} else if (type.equals("<->")) {
						token++;
						break;
					} 
				}

				lastName2.accept(value1.toString().trim());
				
				return true;
			}
		}
		return false;
	}
	
	private String replaceSeparators(String surname) {
		String transform = surname;
		for (String subsep: separators) {
			transform = transform.replace(subsep, " " + subsep.trim().replace(" ", "_") + " ");
		}
		String[] split = transform.split(" ");
		transform = " ";
		for (String word: split) {
			if (!word.isEmpty()) {
				if (isSeparator(word)) {
					word = word.replace(" ", "_");
				}
				transform += word + " ";
			}
		}
		return transform;
	}
	
	private boolean isSeparator(String word) {
		
		// Short tokens such as initials count as separators even when they are not listed.
		if (word.length() < 3) {
			return true;
		}
		
		for (String sep: separators) {
			if (sep.trim().replace(" ", "_").equals(word.trim())) {
				return true;
			}
		}
		
		return false;
	}

	/**
	 * @return the rules
	 */
	public String[] getRules() {
		return rules;
	}

	/**
	 * @return the separators
	 */
	public String[] getSeparators() {
		return separators;
	}
}
