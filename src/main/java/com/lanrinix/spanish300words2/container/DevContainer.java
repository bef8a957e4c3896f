/*
 * Builds a fixed number of choice tasks from a raw string array: raw[0] is theory, raw[1] is a
 * prefix for every task, and each later entry is a ";;"-separated list. In that list the first
 * element is the question, the last is the tip, and the middle ones are groups of the form
 * "answer;output". The constructor picks distinct entries at random and records the first field of
 * the first group as the right answer. It joins the middle groups in shuffled order into a
 * ";"-separated answers string. When the question contains ";", it also builds a parallel output
 * string from the groups' second fields.
 */
package com.lanrinix.spanish300words2.container;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Random;

public class DevContainer {
    private String title;
    private String theory;
    private String tasks[];
    private String tips[];
    private String rightAnswers[];
    private String answers[];
    private String output[];


    public DevContainer(String title, String[] raw, int variantCount) {
        this.title = title;


        theory = raw[0];
        //  Массив случайных чисел из диапазона слов недели для формирвания заданий
        LinkedHashSet<Integer> taskNumbers = getWordPositions(raw.length - 2, variantCount);

        tasks = new String[variantCount];
        tips = new String[variantCount];
        rightAnswers = new String[variantCount];
        answers = new String[variantCount];
        output = new String[variantCount];


        String tempTitle = raw[1];
        int iAnswers = 0;
        for (int iNumbers : taskNumbers) {
            //КОРЕКТИРОВКА РАБОТЫ ПРИ ВЫВЕДЕННОЙ ТЕОРИИ
            iNumbers += 2;

            // For example, "q;;yes;1;;no;0;;tip" becomes ["q", "yes;1", "no;0", "tip"].
            String tsk[] = raw[iNumbers].split(";;");

            // Writes the chosen raw index and each element to the debug log under tag "DBG".
            Log.d("DBG", "pos: " + iNumbers);
            for (String t : tsk) {
                Log.d("DBG", "tsk: " + t);
            }

            tasks[iAnswers] = tempTitle + tsk[0];
            // The right answer is taken from the first group before any shuffling, so it is the
            // answer half of "yes;1", which is "yes".
            rightAnswers[iAnswers] = tsk[1].split(";")[0];
            // With only two elements the tip is the same string as tsk[1], and the loop below has
            // nothing to add.
            tips[iAnswers] = tsk[tsk.length - 1];
            answers[iAnswers] = "";
            output[iAnswers] = "";
            // getWordPositions(n, n) is a random permutation of all n middle groups; the +1 skips
            // the question. For four elements that is {0,1} or {1,0}, meaning groups 1 and 2.
            for (int i1 : getWordPositions(tsk.length - 2, tsk.length - 2)) {

                if (!answers[iAnswers].equalsIgnoreCase("")) {
                    answers[iAnswers] += ";";
                }
                // Continuing the example, answers becomes "yes;no" or "no;yes".
                answers[iAnswers] += tsk[i1 + 1].split(";")[0];

                // Output is only collected when the question text contains ";". Each group then
                // needs a second ";" field, and the fields stay in the same order as answers, e.g.
                // "0;1" beside "no;yes".
                if (tsk[0].contains(";")) {
                    if (!output[iAnswers].equalsIgnoreCase("")) {
                        output[iAnswers] += ";";
                    }
                    output[iAnswers] += tsk[i1 + 1].split(";")[1];
                }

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

    public String getOutput(int position) {
        return output[position];
    }

    public boolean isOutputExist() {
        // Looks only at variant 0, so it assumes every variant agrees and that variantCount is at
        // least 1.
        return !output[0].equals("");
    }


    public String getRightAnswer(int position) {
        return rightAnswers[position];
    }


}
