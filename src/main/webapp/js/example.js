/* The scripts of the example pages. */
function showGreeting() {
    alert(document.getElementById("greeting").textContent);
}
