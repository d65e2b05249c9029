package net.solrevex.voice

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class MainActivity : ComponentActivity() {
    private enum class DetailTab { PendingQuestion, LearnedPairs, Decks }
    private enum class PendingAction { Dismiss, SaveText, SaveAudio }
    private enum class PendingQuestionFilter { All, WithSpeech, TextOnly }

    /**
     * answerDetail defaults to an empty string, so a prompt can be built from just a question and
     * an answer.
     */
    private data class HotwordPendingPrompt(
        val question: HotwordQuestion,
        val answer: String,
        val answerDetail: String = ""
    )

    @Composable
    private fun AddWord(saveWord: (String, String) -> Unit) {
        /**
         * remember keeps the typed text across recompositions only, so it is lost when the
         * activity is recreated.
         */
        val text = remember { mutableStateOf("") }
        val description = remember { mutableStateOf("") }
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Field(value = text.value, label = RecognitionText, onValue = { text.value = it })
            Field(
                value = description.value,
                label = ChineseMeaningLabel,
                onValue = { description.value = it }
            )
            // The button is enabled only while both fields hold non-blank text, so saveWord never
            // receives an empty trimmed value.
            TextButton(
                onClick = {
                    saveWord(text.value.trim(), description.value.trim())
                    text.value = ""
                    description.value = ""
                },
                enabled = text.value.isNotBlank() && description.value.isNotBlank(),
                content = { Text("保存") }
            )
        }
    }

    @Composable
    fun AddPair(
        leftLabel: String,
        rightLabel: String,
        saveRecognitionPair: (String, String) -> Unit
    ) {
        val left = remember { mutableStateOf("") }
        val right = remember { mutableStateOf("") }
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Field(value = left.value, label = leftLabel, onValue = { left.value = it })
            Field(value = right.value, label = rightLabel, onValue = { right.value = it })
            TextButton(
                onClick = {
                    if (left.value.isBlank() || right.value.isBlank()) return@TextButton
                    saveRecognitionPair(left.value.trim(), right.value.trim())
                    left.value = ""
                    right.value = ""
                },
                enabled = left.value.isNotBlank() && right.value.isNotBlank(),
                content = { Text("保存") }
            )
        }
    }

    @Composable
    fun AddOne(
        label: String,
        saveDialect: (String) -> Unit
    ) {
        val text = remember { mutableStateOf("") }
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The weight lets the field take the width left over in the row, so the save button
            // keeps its natural size.
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                Field(value = text.value, label = label, onValue = { text.value = it })
            }
            TextButton(
                onClick = {
                    if (text.value.isBlank()) return@TextButton
                    saveDialect(text.value.trim())
                    text.value = ""
                },
                enabled = text.value.isNotBlank(),
                content = { Text("保存") }
            )
        }
    }

    // The label is shown as the field's placeholder text.
    @Composable
    private fun Field(value: String, label: String, onValue: (String) -> Unit) {
        val textStyle = TextStyle(color = Ink, fontSize = 15.sp)
        OutlinedTextField(
            value = value,
            onValueChange = onValue,
            modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp),
            enabled = true,
            readOnly = false,
            textStyle = textStyle,
            placeholder = { Text(label, fontSize = 13.sp) },
            shape = RoundedCornerShape(10.dp)
        )
    }
}
