/*
 * Builds a fixed number of listening tasks from a raw string array: raw[0] is theory text, raw[1]
 * is a prompt reused for every task, and each later entry has the form "question;;answer groups".
 * The constructor uses getWordPositions to pick distinct entries in random order. It splits each
 * entry at its first ";;" into the text to play and a stored answer string. The accessors later
 * split that stored string on ";;" into groups and on ";" within a group.
 */
package com.lanrinix.spanish300words2.container;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Random;

import org.apache.commons.lang3.StringUtils;

public class AudioPuzzleContainer {
    private String title;
    private String theory;
    private String tasks[];
    private String answers[];
    private String questionToPlay[];

    public AudioPuzzleContainer(String title, String[] raw, int variantCount) {
        this.title = title;


        theory = raw[0];
        //  Массив случайных чисел из диапазона слов недели для формирвания заданий
        LinkedHashSet<Integer> taskNumbers = getWordPositions(raw.length - 2, variantCount);

        tasks = new String[variantCount];
        answers = new String[variantCount];
        questionToPlay = new String[variantCount];


        String tempTitle = raw[1];
        int iAnswers = 0;
        for (int iNumbers : taskNumbers) {
            tasks[iAnswers] = tempTitle;
            //КОРЕКТИРОВКА РАБОТЫ ПРИ ВЫВЕДЕННОЙ ТЕОРИИ
            iNumbers += 2;
            // Splits at the first ";;" only: "q;;a;x;;b;y" gives question "q" and answers
            // "a;x;;b;y". Every chosen entry must contain ";;", otherwise substring(0, -1) on the
            // next line throws.
            answers[iAnswers] = (raw[iNumbers].substring(raw[iNumbers].indexOf(";;") + 2));
            questionToPlay[iAnswers] = (raw[iNumbers].substring(0, raw[iNumbers].indexOf(";;")));
            iAnswers++;
        }
    }

    /**
     * Shuffles 0..size-1 and keeps the first variantCount values, so the positions are distinct
     * and in random order; the LinkedHashSet keeps that order. subList throws if variantCount >
     * size.
     */
    private LinkedHashSet<Integer> getWordPositions(int size, int variantCount) {
        List<Integer> positions = new ArrayList<>(size);
        for (int i = 0; i < size; i++)
            positions.add(i);
        Collections.shuffle(positions);
        positions = positions.subList(0, variantCount);
        LinkedHashSet<Integer> uniquePositions = new LinkedHashSet<>(positions);
        return uniquePositions;
    }

    // Набор случайных чисел для формирования массива ответов
    private LinkedHashSet<Integer> getAnswersPositions(int size, int variantCount) {
        // Draws random indices until variantCount distinct ones are collected; this needs
        // variantCount <= size for the loop to end.
        LinkedHashSet<Integer> positions = new LinkedHashSet<>(variantCount);
        Random random = new Random();
        while (positions.size() < variantCount) {
            positions.add(random.nextInt(size));
        }
        return positions;
    }


    public String getTitle() {
        return title;
    }

    public ArrayList<String> getTheory() {
        // Splits the theory into pages at each "<separator/>"; text without the marker gives a
        // one-item list.
        String[] sTemp = theory.split("<separator/>");
        return new ArrayList<>(Arrays.asList(sTemp));
    }

    public String getTask(int position) {
        return tasks[position];
    }

    public String getAnswers(int position, int answerPosition) {
        // answerPosition indexes the ";;" groups, so for "a;x;;b;y" position 1 returns "b;y".
        return answers[position].split(";;")[answerPosition];
    }


    public int getAnswersCount(int position) {
        // One more than the number of ";;" separators: "a;x;;b;y" gives 2.
        return StringUtils.countMatches(answers[position], ";;") + 1;
    }

    public String getQuestionToPlay(int position) {
        return questionToPlay[position];
    }

    public int getAnswersCount() {

        int count = 0;

        // Adds up the group counts of every variant.
        for (int i = 0; i < answers.length; i++) {
            count += getAnswersCount(i);
        }
        return count;
    }


    public String getRightAnswer(int position, int answerPosition) {
        // Takes the second ";" field of the chosen group, so "b;y" yields "y"; a group with no ";"
        // throws ArrayIndexOutOfBoundsException.
        return answers[position].split(";;")[answerPosition].split(";")[1];
    }

}
