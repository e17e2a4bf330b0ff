document.readyState === "complete"
