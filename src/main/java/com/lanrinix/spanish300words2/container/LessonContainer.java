/*
 * Builds a fixed number of multiple-choice tasks from a raw string array: raw[0] is theory, raw[1]
 * is a prefix for every task, and each later entry is ";"-separated. In an entry the first field
 * is the question, the last field is the tip, and the fields between them are the options. The
 * first of those options is the right answer. The constructor picks distinct entries at random and
 * stores the options reshuffled into a ";"-joined answers string.
 */
package com.lanrinix.spanish300words2.container;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Random;

public class LessonContainer {
    private String title;
    private String theory;
    private String tasks[];
    private String tips[];
    private String rightAnswers[];
    private String answers[];


    public LessonContainer(String title, String[] raw, int variantCount) {
        this.title = title;


        theory = raw[0];
        //  Массив случайных чисел из диапазона слов недели для формирвания заданий
        LinkedHashSet<Integer> taskNumbers = getWordPositions(raw.length - 2, variantCount);

        tasks = new String[variantCount];
        tips = new String[variantCount];
        rightAnswers = new String[variantCount];
        answers = new String[variantCount];


        String tempTitle = raw[1];
        int iAnswers = 0;
        for (int iNumbers : taskNumbers) {
            //КОРЕКТИРОВКА РАБОТЫ ПРИ ВЫВЕДЕННОЙ ТЕОРИИ
            iNumbers += 2;

            // For example, "q;si;no;tal;tip" becomes ["q", "si", "no", "tal", "tip"].
            String tsk[] = raw[iNumbers].split(";");

            tasks[iAnswers] = tempTitle + tsk[0];
            // The right answer is always the first option, read before shuffling, so here it is
            // "si".
            rightAnswers[iAnswers] = tsk[1];
            tips[iAnswers] = tsk[tsk.length - 1];
            answers[iAnswers] = "";
            // A random permutation of the length - 2 options: for five fields, indices 0..2 map
            // through +1 to tsk[1..3]. The answers might be "tal;si;no".
            for (int i1 : getWordPositions(tsk.length - 2, tsk.length - 2)) {

                if (!answers[iAnswers].equalsIgnoreCase("")) {
                    answers[iAnswers] += ";";
                }
                answers[iAnswers] += tsk[i1 + 1];
            }

            iAnswers++;
        }
    }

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
        // The theory is split into pages at "<separator/>"; text without the marker yields a
        // single page.
        String[] sTemp = theory.split("<separator/>");
        return new ArrayList<>(Arrays.asList(sTemp));
    }

    public String getTask(int position) {
        return tasks[position];
    }

    public String getTip(int position) {
        return tips[position];
    }

    public String getAnswers(int position) {
        return answers[position];
    }


    public String getRightAnswer(int position) {
        return rightAnswers[position];
    }


}
