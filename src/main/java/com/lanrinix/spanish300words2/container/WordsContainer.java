/*
 * Builds vocabulary quiz items from raw entries of the form "word;translation" that start at
 * raw[2], with raw[1] as a prefix for every question. The week's parity chooses the direction: for
 * an even week the question shows field 0 and the right answer is field 1, and for an odd week the
 * two are swapped. Each item gets four option strings drawn from distinct entries, always
 * including the entry that was asked.
 */
package com.lanrinix.spanish300words2.container;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Random;

public class WordsContainer {

    private String title;
    private String questions[];
    private String answers[];
    private String rightanswers[];

    public WordsContainer(String title, String[] raw, int week, int variantCount) {

        this.title = title;

        //  Массив случайных чисел из диапазона слов для формирвания заданий
        HashSet<Integer> questionNumbers = getWordPositions(raw.length - 2, variantCount);

        // Проверка на четность недели. Четные недели предполагают прямой перевод
        boolean isDirect = week%2 == 0;

        questions = new String[variantCount];
        answers = new String[variantCount];
        rightanswers = new String[variantCount];

        String tempTitle = raw[1];
        int iAnswers = 0;
        for (int iNumbers : questionNumbers) {
            // With "casa;house" and week 2, the question is raw[1]+"casa" and the right answer is
            // "house"; with week 3 they are raw[1]+"house" and "casa".
            questions[iAnswers] = tempTitle + (isDirect?raw[iNumbers + 2].split(";")[0]:raw[iNumbers + 2].split(";")[1]);
            rightanswers [iAnswers] = (isDirect?raw[iNumbers + 2].split(";")[1]:raw[iNumbers + 2].split(";")[0]);

            // Passing the asked entry's index guarantees that the right answer is among the four
            // options. This requires at least four entries, otherwise the drawing loop never ends.
            HashSet<Integer> answersNumbers = getAnswersPositions(raw.length - 2, 4, iNumbers);

            answers[iAnswers] = "";
            for (int i1 : answersNumbers) {
                if (!answers[iAnswers].equalsIgnoreCase("")) {
                    answers[iAnswers] += ";";
                }
                // Options use the same field as the right answer, and they appear in HashSet
                // iteration order rather than in the order they were drawn.
                answers[iAnswers] += (isDirect?raw[i1 + 2].split(";")[1]:raw[i1 + 2].split(";")[0]);
            }

            iAnswers++;
        }
    }

    private HashSet<Integer> getWordPositions(int size, int variantCount) {
        List<Integer> positions = new ArrayList<>(size);
        for (int i = 0; i < size; i++)
            positions.add(i);
        Collections.shuffle(positions);
        positions = positions.subList(0, variantCount);
        // Returned as a HashSet but backed by a LinkedHashSet, so the caller still iterates in
        // shuffled order.
        HashSet<Integer> uniquePositions = new LinkedHashSet<Integer>(positions);
        return uniquePositions;
    }

    // Набор случайных чисел для формирования массива ответов + tempPosition
    private HashSet<Integer> getAnswersPositions(int size, int variantCount, int tempPosition) {
        HashSet<Integer> positions = new HashSet<Integer>(variantCount);
        // The set starts with the asked position, and random draws that repeat an existing index
        // are ignored until variantCount distinct indices are present.
        positions.add(tempPosition);
        Random random = new Random();
        while (positions.size() < variantCount) {
            positions.add(random.nextInt(size));
        }
        return positions;
    }


    public String getQuestion(int position) {
        return questions[position];
    }

    public String getAnswers(int position) {
        return answers[position];
    }

    public String getRightAnswer(int position) {
        return rightanswers[position];
    }

    public String getTitle() {
        return title;
    }
}
